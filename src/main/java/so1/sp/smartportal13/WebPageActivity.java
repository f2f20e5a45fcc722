/*
 * Hosts the portal's web content in one WebView and links it to native features: photo capture and
 * gallery picks, file uploads, QR and NFC links, board editing screens, SMS, ads and the chat
 * screens. Two JavaScript bridges let pages call into the activity; native results go back to the
 * page by running script such as open_photo_result. A photo request stores the caller's ids in
 * fields, starts the camera or gallery, and onActivityResult feeds the file to updateImage, which
 * reads those ids and then clears them. Server replies from BaseActivity's submit calls return
 * through onSubmit, which chains further requests, fills the talk database and finally opens
 * TalkActivity. The splash dialog and bProgressFirst together track the first page load.
 */
package so1.sp.smartportal13;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.lib.BrabelorSession;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * Pages that ask for location are handled by the chrome client's
 * onGeolocationPermissionsShowPrompt, which passes the WebView's own callback to askGeolocation.
 * The activity's own invoke implementation is not used on that path.
 */
public class WebPageActivity extends BaseActivity implements GeolocationPermissions.Callback {
    public String TAG = "WebPageActivity";
    public final static String CHOOSE_TYPE = "*/*";
    public final static int REQUEST_AUTH = 100001;

    private WebView webView;
    private ProgressBar progressBar, progressBar_loading;
    private ImageView web_close_app;
    private WebSettings webSettings;
    private EditText mEditUrl;
    private Button btnGo;
    private ImageButton btnRefresh;
    private BackPressCloseHandler backPressCloseHandler;
    private InputMethodManager mInputMethodManager;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Holds the address-bar text from the last Go press, so the bar can be restored when the back
     * key moves the WebView back through its history.
     */
    private String backUri = "";
    /**
     * Full-screen loading dialog. It is shown in onCreate, dismissed on the first onPageFinished,
     * and then set to null, so later code must not touch it.
     */
    private Dialog splash;
    private TextView tvLoading;
    /**
     * Kept in a field so that hideCustomView, which onStop calls, can leave fullscreen through the
     * same client that entered it.
     */
    private webViewChrome_so mWebChromeClient;

    /**
     * Set by openFileChooser and used only once: onActivityResult for REQ_FILECHOOSER passes the
     * picked Uri, or null, to it and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage; //롤리팝 아래버전용 하이브리드 팝업용..
    private static final int REQ_FILECHOOSER = 2888;
    /**
     * File targets given to the camera and video capture intents. They are checked when the
     * chooser returns no intent, because a capture app that writes to EXTRA_OUTPUT may return
     * without data.
     */
    private Uri mCapturedImageURI = null, mCapturedVideoURI = null;

    private ScriptInterface scriptInterface = new ScriptInterface();
    /**
     * Request codes that route onActivityResult. Each value must differ from every other code that
     * arrives there, including WebViewImageUploadHelper's codes and IntentIntegrator.REQUEST_CODE.
     */
    static final int REQ_SCRIPT_CAMERA = 2890, REQ_SCRIPT_FILECHOOSER = 2889;
    static final int REQ_SEND_SMS = 2892;
    /**
     * Static reference set in every onResume. Bridge methods use it as the Context for dialogs,
     * the clipboard and the upload helper, so it points to whichever instance resumed most
     * recently.
     */
    static Context mContext;

    /**
     * Requests for the write and modify board screens. A RESULT_FIRST_USER reply from either one
     * reloads the page.
     */
    final int REQ_WRITE_BOARD = 2887, REQ_MODIFY_BOARD = 2893;

    /**
     * The page's slot index and element ids, stored by the openPhoto bridge calls and read later
     * by updateImage when it builds the result script. clearId resets the two ids after delivery
     * but leaves the index.
     */
    int openPhotoIdx;
    String openPhotoTextId, openPhotoImgId;
    TalkDatabaseHelper dbHelper;
    /**
     * True until the first page finishes loading. While it is true, progress goes to the splash
     * dialog; after that it goes to the thin bar above the page.
     */
    boolean bProgressFirst = true;

    //로컬(스크립트 실행)에서 불러온 사진을 임시 저장.
    File mTempCaptureFile;

    /**
     * Turns the primary SslError code into a readable message and shows it in a dialog. Both
     * buttons call handler.cancel(), so choosing either one never lets the page with the bad
     * certificate load.
     */
    public static void handleSslError(Context context, final SslErrorHandler handler, int primaryError) {
        String message = "";

        switch (primaryError) {
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "Hostname mismatch";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted";
                break;
            case SslError.SSL_DATE_INVALID:
                message = "The date of the certificate is invalid";
                break;
            case SslError.SSL_INVALID:
                message = "A generic error occurred";
                break;
            default:
                message = "Unknown error";
                break;
        }

        // The builder does not set cancelable, so the dialog can also be closed with the back key
        // without either button handler running.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel(); // a page with a bad certificate is not loaded
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /** A page's origin gets the location only when the user allows it. */
    static void askGeolocation(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        // The dialog is not cancelable, so the user must press one of the two buttons. The third
        // invoke argument is false, so the WebView does not keep the decision and the same origin
        // is asked again next time.
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.location_ask, origin)).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                }).show();
    }

    /**
     * Saves the bitmap as a new image in the shared MediaStore through insertImage with the title
     * "Title", and returns the content Uri parsed from the string that call returns.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = android.provider.MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column from the first row the query returns. It returns "" when there is no
     * content resolver or when the query returns no cursor.
     */
    public String getRealPathFromURi(Uri contentUri) {
        if (getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }
        return "";
    }

    /**
     * Turns an EXIF orientation into a Matrix and draws a corrected copy. NORMAL and any value not
     * listed return the input bitmap unchanged. For the other cases the original is recycled, so
     * callers must use only the returned bitmap; null means the copy did not fit in memory. For
     * example, ROTATE_90 on a 400x300 image gives a 300x400 image.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                Log.e("web", "ORIENTATION_NORMAL    ");
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                Log.e("web", "ORIENTATION_FLIP_HORIZONTAL    ");
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                Log.e("web", "ORIENTATION_ROTATE_180    ");
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180-degree turn followed by a horizontal mirror,
                // which gives the same result.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                Log.e("web", "ORIENTATION_FLIP_VERTICAL    ");
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // TRANSPOSE mirrors across the main diagonal: a 90-degree turn, then a horizontal
                // mirror. TRANSVERSE below uses -90 degrees in the same way.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                Log.e("web", "ORIENTATION_TRANSPOSE    ");
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                Log.e("web", "ORIENTATION_ROTATE_90    ");
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                Log.e("web", "ORIENTATION_TRANSVERSE    ");
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                Log.e("web", "ORIENTATION_ROTATE_270    ");
                break;
            default:
                return bitmap;
        }

        try {
            // The filter flag set to true smooths the pixels when the matrix resamples them. The
            // rotated size comes from the matrix, not from the width and height passed here.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is recycled as soon as the copy exists, so its memory is freed before the
            // caller goes on.
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends each returned activity to its handler by request code. The branches are checked in
     * order and only the first match runs, so the SMS branch also needs RESULT_FIRST_USER, and
     * other result codes for it do nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The legacy upload path. It uses the intent's data if there is an intent. Otherwise it
        // uses whichever capture file exists, checking the image first and then the video. A
        // cancel, a missing file, or any exception (for example an unset capture Uri) leaves
        // result null.
        if (requestCode == REQ_FILECHOOSER) {
            if (null == mUploadMessage) return;
            Uri result = null;
            try {
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        result = intent.getData();
                    } else if (new File(mCapturedImageURI.getPath()).exists()) {
                        // retrieve from the private variable if the intent is null
                        result = mCapturedImageURI;
                    } else if (new File(mCapturedVideoURI.getPath()).exists()) {
                        result = mCapturedVideoURI;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "WebPageActivity, activity :" + e);
                result = null;
            }

            // The callback gets a value on every path, null included, so the page's file input
            // always finishes. Clearing it afterwards stops a second result from reaching a stale
            // callback.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == REQ_SCRIPT_FILECHOOSER) {
            Log.e(TAG, " REQ_SCRIPT_FILECHOOSER ===> " + intent);
            System.out.println("REQ_SCRIPT_FILECHOOSER ====> " + intent);
            // A gallery pick made for a bridge openPhoto call. On cancel the uri is null and
            // updateContent returns without calling the page.
            Uri uri = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            updateContent(uri);
        } else if (requestCode == REQ_SCRIPT_CAMERA) {
            System.out.println("REQ_SCRIPT_CAMERA ====> " + intent);
            // A camera shot made for a bridge openPhoto call. The image is in mTempCaptureFile,
            // which the no-argument updateContent sends to the page and then clears.
            if (resultCode != RESULT_OK) {
            } else {
                updateContent();
            }
        } else if (requestCode == WebViewImageUploadHelper.REQ_UP) {
            Log.e("web", "webPageAct~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            Uri uri = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            Log.e("web", "result     " + uri);
            WebViewImageUploadHelper.getInstance(WebPageActivity.this, webView).updateContentUp(uri);
        } else if (requestCode == WebViewImageUploadHelper.REQ_GALLERY) {
            Log.e("web", "webPageAct~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            System.out.println("KITKAT_FILECHOOSER ====> " + intent);
            Uri uri = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            WebViewImageUploadHelper.getInstance(WebPageActivity.this, webView).updateContent(uri);
        } else if (requestCode == WebViewImageUploadHelper.REQ_CAMERA) {
            Log.e("web", "webPageAct~~~~~~~~~~~  CAMERA");
            final Uri uri = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            // From Android 6.0 the helper reads the capture file it prepared itself, through the
            // no-argument call. Older releases pass the Uri returned in the result intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("web", "webPageAct~~~~~~~~~~~  Android 6.0 이상 카메라");

                WebViewImageUploadHelper.getInstance(WebPageActivity.this, webView).updateContent();

            } else {
                Log.e("web", "webPageAct~~~~~~~~~~~  Android 6.0 미만 카메라");
                WebViewImageUploadHelper.getInstance(WebPageActivity.this, webView).updateContent(uri);
                System.out.println("videoPath ====> " + intent);
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // The scanned QR text is handled like an NFC link, so loadNfc applies its phone-number
            // and scheme rules. An empty result is ignored there.
            final String url = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
            loadNfc(url);
        } else if (requestCode == REQ_WRITE_BOARD || requestCode == REQ_MODIFY_BOARD) {
            // The board screens return RESULT_FIRST_USER to mean a post was saved. Reloading shows
            // the change; any other result leaves the page as it is.
            if (resultCode == RESULT_FIRST_USER) {
                webView.reload();
            }
        } else if (requestCode == REQ_SEND_SMS && resultCode == RESULT_FIRST_USER) {
            // Runs the stored page script once the SMS screen reports RESULT_FIRST_USER. Newer
            // releases use evaluateJavascript, older ones pass it to loadUrl, and an empty script
            // does nothing.
            if (smsFinishScript != null && !smsFinishScript.isEmpty()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    webView.evaluateJavascript(smsFinishScript, null);
                else webView.loadUrl(smsFinishScript);
            }
        }
    }

    /**
     * Sets up folders, the database, the views and the splash before initWebview, so that the
     * first load's progress can already go to the splash. Only after that does it load the start
     * URL or handle the launching intent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        Utils.createFolderInFiles(this, Constant.PROFILE_PATH);
        Utils.createFolderInFiles(this, Constant.TALK_IMG_PATH);
        Utils.createFolderInFiles(this, Constant.TALK_MOV_PATH);

        // The video folder is also created on shared external storage, in addition to the app's
        // private files folder made above.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constant.TALK_MOV_PATH;
        Utils.createFolderInExternal(this, dir);

        // Opening a writable database here creates or upgrades the talk database at startup,
        // before any chat code queries it.
        TalkDatabaseHelper.getInstance(this).getWritableDatabase();

        // The address bar is hidden by default and shown only when Utils reports a debug build.
        if (Utils.isDebug(this)) {
            findViewById(R.id.adress_bar).setVisibility(View.VISIBLE);
        }

        mEditUrl = (EditText) findViewById(R.id.edit_url);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnGo = (Button) findViewById(R.id.btn_go);
        btnGo.setOnClickListener(onClickListener);

        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(onClickListener);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        backPressCloseHandler = new BackPressCloseHandler(this);

        // The splash is a titleless dialog with a light theme that covers the screen. Its close
        // icon uses the shared onClickListener, which ends the process.
        splash = new Dialog(this, android.R.style.Theme_Light);
        splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
        splash.setContentView(R.layout.dialog_splash);

        web_close_app = (ImageView) splash.findViewById(R.id.web_close_app);
        web_close_app.setOnClickListener(onClickListener);
        progressBar_loading = (ProgressBar) splash.findViewById(R.id.progressBar_loading);
        tvLoading = (TextView) splash.findViewById(R.id.tvLoading);

        splash.show();

        initWebview();

        mEditUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadUrl(view.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // The phone number is looked up once and cached in Constant. loadUrl, loadNfc and the Go
        // button build the portal host from it, so it must be set before the first load.
        if (Constant.phoneNumber == null) {
            Constant.phoneNumber = Utils.getPhoneNumber(this);
        }
        // A launch with no action just loads its "url" extra. Any other action is handled the same
        // way as an intent arriving later, which covers NFC tags and VIEW links.
        if (intent.getAction() == null || intent.getAction().isEmpty()) {
            loadUrl(url);
        }
        else {
            onNewIntent(intent);
        }

        // If any chat messages are unread, TalkActivity opens right away on top of the portal.
        TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(this);
        int nonCntRead = dbHelper.queryNonReadCnt();
        // Each positive count, such as 3, starts TalkActivity again on every fresh onCreate,
        // because the check runs at the end of every creation of this activity.
        if (nonCntRead > 0) {
            Utils.Logging("nonread : " + nonCntRead);
            startActivity(new Intent(this, TalkActivity.class));
        }
    }

    /**
     * Sets up the WebView: scripts, the "callAndroidScript" and "Android" bridges, no caching,
     * multiple windows, zoom, file-access limits, and a custom User-Agent. It also attaches the
     * chrome and web clients defined below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {

        webView = (WebView) findViewById(R.id.web_page_web_view);
        webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // 안드로이드-스크립트 브릿지. 스크립트에서 "callAndroidScript.~~~"로 접근가능
        webView.addJavascriptInterface(scriptInterface, "callAndroidScript");

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The app cache is turned off, the existing cache is cleared and LOAD_NO_CACHE is set, so
        // every page and asset is fetched again from the network.
        webSettings.setAppCacheEnabled(false);
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // With multiple windows on, window.open and target=_blank call onCreateWindow in
        // webViewChrome_so instead of loading in this view.
        webSettings.setSupportMultipleWindows(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSaveFormData(true);

        webSettings.setLoadsImagesAutomatically(true);

        webView.dispatchWindowVisibilityChanged(View.GONE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webSettings.setGeolocationEnabled(true);

        webSettings.setDomStorageEnabled(true);
        // DOM storage is on, and the legacy database path points to a folder inside the app's
        // private files folder.
        webSettings.setDatabasePath(getFilesDir() + "/databases/");

        webSettings.setDefaultTextEncodingName("utf-8");

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // Overview mode together with a wide viewport makes pages fit the screen width at first.
        // The second overview call repeats the first.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // File URLs may not read other files or cross-origin content, while setAllowFileAccess
        // keeps file: URLs themselves loadable.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, an https page may not load http sub-resources at all.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // HoneyComb ===>
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // A hardware layer draws the WebView. The zoom buttons are hidden while pinch zoom,
            // turned on above, keeps working.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.getSettings().setDisplayZoomControls(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixing text zoom at 100 stops the system font-size setting from rescaling page text.
            webSettings.setTextZoom(100);
        }

        mWebChromeClient = new webViewChrome_so(WebPageActivity.this);

        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new webViewClient_so());

        // ##### 버전확인용 UserAgentString #####
        String versionName = "";
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Changes the default User-Agent so the server can identify the app. Every "Android" token
        // becomes the version code, package and stored userid, followed by "MobileApp Android".
        // For example, "Linux; Android 9" becomes "Linux; vc:42 pkg:so1.sp.smartportal13 userid:u1
        // MobileApp Android 9". Every "Chrome" is then removed, and its version number stays
        // behind.
        if(packageInfo != null)
            versionName = "vc:"+packageInfo.versionCode+" pkg:"+getPackageName()+" userid:"+ AbSetting.getString(this, "userid")+" MobileApp Android";
        else
            versionName = "MobileApp Android";
        String newUagent = webSettings.getUserAgentString();
        newUagent = newUagent.replace("Android", versionName);
        newUagent = newUagent.replace("Chrome", "");

        //웹에서 보내질 User-Agent 설정
        webSettings.setUserAgentString(newUagent);

        // The second bridge: page script calls JavascriptInterfaceProc's annotated methods as
        // Android.methodName(...).
        webView.addJavascriptInterface(new JavascriptInterfaceProc(), "Android");
    }

    private void loadUrl(String url) {
        if(url == null) return;
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            String start = "";
            if (url.charAt(0) != '/') start = "/";
            url = "https://" + Constant.phoneNumber + ".so.vc" + start + url;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        // Records this instance as mContext, then resumes WebView timers and calls
        // WebView.onResume through reflection. Any failure is only logged, so the activity still
        // resumes.
        super.onResume();
        mContext = this;

        try {
            // resumeTimers and pauseTimers act on every WebView in the process, not just this one,
            // so they are paired across onResume and onPause.
            webView.resumeTimers();
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        // The reverse of onResume: timers stop and the WebView pauses while the activity is
        // hidden. Errors are logged and ignored.
        super.onPause();

        try {
            webView.pauseTimers();
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Only before Lollipop are all cookies cleared through IntroActivity's shared cookie
        // manager when the activity is destroyed. On newer releases they are kept.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (IntroActivity.cookieManager != null) {
                IntroActivity.cookieManager.removeAllCookie();
            }
        }
        super.onDestroy();
    }

    @Override
    public void invoke(String origin, boolean allow, boolean remember) {

    }

    private void loadNfc(String url) {
        if (url == null || url.isEmpty()) return;
        // indexOf greater than 0 means the marker must appear after the start of the string, so a
        // link that begins with it gets no number.
        if (url.indexOf("/member/mobile_homeorder_") > 0) {
            url += Constant.phoneNumber; // QR코드로 넘어온 데이터중 휴대폰번호 부분이 없으므로 붙여 넣어줌.
        }

        if (url.charAt(0) == 3) {
            url = url.substring(1);
        }
        if (url.startsWith("https://") || url.startsWith("http://")) {
            loadUrl(url.trim());
        } else
            loadUrl("https://" + url.trim());
    }
    /**
     * Handles NFC tag, VIEW and plain "url" intents. It does not call setIntent, so getIntent()
     * still returns the launching intent, which reqTalk reads for its fallback userid and siteID.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Constant.phoneNumber == null) {
            Constant.phoneNumber = Utils.getPhoneNumber(this);
        }

        // Only the first URI-type record found across all NDEF messages is loaded. The method
        // returns right after it, so later records are skipped.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            for (int i = 0; i < rawMsgs.length; i++) {
                NdefMessage msg = (NdefMessage) rawMsgs[i];
                NdefRecord[] records = msg.getRecords();

                for (int j = 0; j < records.length; j++) {
                    NdefRecord ndefRecord = records[j];
                    byte[] payload = ndefRecord.getPayload();
                    if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
                        // The payload bytes are decoded with the platform default charset, and any
                        // prefix byte at the start is left for loadNfc to strip.
                        String	url = new String(payload, 0, payload.length);
                        loadNfc(url);
                        return;
                    }
                }
            }
        } else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            loadUrl(intent.getData().toString());
        } else {
            String	url = intent.getStringExtra("url");
            loadUrl(url);
        }
    }

    /**
     * True while the chrome client shows a full-screen view, such as a video, in place of the
     * WebView.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Leaving fullscreen on stop restores the WebView and portrait orientation before the user
     * comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (inCustomView()) {
            hideCustomView();
        }
    }

    private String httpInputCheck(String strInput) {
        if (strInput.isEmpty()) return null;
        if (strInput.indexOf("http://") == 0 || strInput.indexOf("https://") == 0) {
            if (!strInput.equalsIgnoreCase("http://")) ;
        } else {
            strInput = "http://" + strInput;
        }
        return strInput;
    }

    /**
     * A single listener serves the Go and refresh buttons in the address bar and the splash
     * dialog's close icon, told apart by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_go:
                    // The keyboard is hidden before loading so the page is not covered. Empty
                    // input ends the click after that.
                    mInputMethodManager.hideSoftInputFromWindow(mEditUrl.getWindowToken(), 0);
                    String strInput = httpInputCheck(mEditUrl.getText().toString());
                    if (strInput == null) break;
                    // The short portal prefix, exactly 12 characters as checked here, is swapped
                    // for the host that starts with the phone number. The rest of the input is
                    // kept from index 12, so a path after the prefix is preserved.
                    if (strInput.startsWith("http://so.vc")) {
                        strInput = "http://" + Constant.phoneNumber + ".so.vc" + strInput.substring(12);
                    }
                    webView.loadUrl(strInput);
                    mEditUrl.setHint(strInput);
                    // The raw text, not the rewritten URL, is saved for onKeyDown to put back into
                    // the bar.
                    backUri = mEditUrl.getText().toString();
                    break;

                case R.id.btn_refresh:
                    webView.reload();
                    break;

                case R.id.web_close_app:
                    Log.e("SmartPortal", "click Close*****************************************");

                    // System.exit ends the whole app process, not only this activity.
                    System.exit(0);
                    WebPageActivity.this.finish();

                    break;

            }
        }//onClick
    };

    /**
     * Gives the link to another app as a browsable VIEW intent. EXTRA_APPLICATION_ID tells a
     * browser which app sent it. If no app can open it, the exception is only logged.
     */
    public void loadkakao(String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back key goes back in the WebView history if it can, putting the saved bar text back.
     * With no history left, the double-press handler decides whether to finish. During fullscreen
     * the key returns false and this method does nothing else.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mCustomView != null) {
                System.out.println("webview mCustomView====>" + mCustomView);
                return false;
            } else {
                System.out.println("webview go back 111====>" + webView.canGoBack());
                if (webView.canGoBack()) {
                    System.out.println("webview go back 222====>" + webView.canGoBack());
                    webView.goBack();
                    mEditUrl.setText(backUri);
                    return false;
                } else {
                    backPressCloseHandler.onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Implements press back twice to exit. The first press, or any press more than 2000 ms after
     * the last recorded one, shows a toast and records the time. A press within 2000 ms finishes
     * the activity. For example, presses at 10,000 and 11,500 ms exit, while a second press at
     * 12,500 ms only shows the toast again.
     */
    public class BackPressCloseHandler {

        private long backKeyPressedTime = 0;
        private Toast toast;

        private Activity activity;

        public BackPressCloseHandler(Activity context) {
            this.activity = context;
        }

        public void onBackPressed() {
            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                showGuide();
                return;
            }

            // Reaching this point means an earlier press in the window already ran showGuide, so
            // toast is set when it is cancelled here.
            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                activity.finish();
                toast.cancel();
            }
        }

        private void showGuide() {
            toast = Toast.makeText(activity, R.string.back_exit, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Reads the image's file path from the DATA column of the first row. managedQuery ties the
     * cursor to the activity's lifecycle instead of closing it here.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    // 메뉴 설정
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // 상단 메뉴 선택 이벤트
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                finish();
                return true;
            case R.id.action_refresh:
                webView.reload();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Opens an image picker for a bridge photo request. If an installed picker's package name
     * contains "gallery", the first such one gets the intent directly. Otherwise Android picks the
     * handler. The result returns as REQ_SCRIPT_FILECHOOSER.
     */
    void scriptOpenGallery() {
        Log.i("scriptOpenGallery", "scriptOpenGallery ===========> ");
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);

        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo res : resInfoList) {
            if (res.activityInfo.packageName.toLowerCase().contains("gallery")) {
                intent.setPackage(res.activityInfo.packageName);
                break;
            }
        }
        startActivityForResult(intent, REQ_SCRIPT_FILECHOOSER);
    }

    /**
     * Methods page script can call through the "Android" name. Anything that shows UI must reach
     * the main thread; openDlg does this explicitly with runOnUiThread.
     */
    public class JavascriptInterfaceProc {
        String    sotongPkg = "so1.sp.smartportal13";
        /**
         * The nType values that the four-argument openPhoto accepts. Other values only store the
         * ids.
         */
        final int OPEN_PHOTO_CAMERA = 1, OPEN_PHOTO_GALLERY = 2;

        /**
         * Stores the caller's slot and element ids for updateImage, then shows a two-item picker.
         * The first Runnable (camera) and the second (gallery) must stay in the same order as the
         * R.array.select_picture2 entries. An idx of -3 changes the title to the logo prompt.
         */
        @JavascriptInterface
        public void openPhoto(final int idx, final String textId, final String imgId) {
            Log.e(TAG, "Javascript Interface openPhoto param 3");

            openPhotoTextId = textId;
            openPhotoImgId = imgId;
            openPhotoIdx = idx;
            String[] m = getResources().getStringArray(R.array.select_picture2);

            Utils.showPopupListWithAction(WebPageActivity.this, idx == -3 ? R.string.find_logo : R.string.select, R.color.top_background, m,
                    new Runnable[] {
                            new Runnable() {
                                @Override
                                public void run() {
                                    // callCamera returns the file the camera writes into. It is
                                    // kept so the no-argument updateContent can send it to the
                                    // page after REQ_SCRIPT_CAMERA succeeds.
                                    mTempCaptureFile =  Utils.callCamera(WebPageActivity.this, REQ_SCRIPT_CAMERA);
                                }
                            }, new Runnable() {
                        @Override
                        public void run() {
                            scriptOpenGallery();
                        }
                    }
                    }).show();
        }

        /**
         * Same as the three-argument form, but the page picks the source: 1 opens the camera and 2
         * opens the gallery, with no popup in between.
         */
        @JavascriptInterface
        public void openPhoto(int idx, String textId, String imgId, int nType ) {
            Log.e(TAG, "Javascript Interface openPhoto param 4");
            Log.i("openPhoto2", "openPhoto22222 ====>");

            openPhotoTextId = textId;
            openPhotoImgId = imgId;
            openPhotoIdx = idx;

            switch(nType){
                case OPEN_PHOTO_CAMERA:
                    mTempCaptureFile = Utils.callCamera(WebPageActivity.this, REQ_SCRIPT_CAMERA);
                    break;
                case OPEN_PHOTO_GALLERY:
                    scriptOpenGallery();
                    break;
            }

        }

        @JavascriptInterface
        public void openDlg(final String title, final String bodyMsg) {
            runOnUiThread(new Runnable() { // bridge calls come on the WebView's own thread
                @Override
                public void run() {
                    // Built on mContext, the instance that resumed last. The dialog can only be
                    // closed with its OK button because it is not cancelable.
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebPageActivity.mContext);
                    builder.setTitle(title).setIcon(R.mipmap.ic_launcher).setMessage(bodyMsg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        @JavascriptInterface
        public android.net.Uri open(String path, String id) {
            Log.i("open", "open key============> "+path);
            Log.i("open", "open thumbnailId============> "+id);
            WebViewImageUploadHelper.getInstance(WebPageActivity.mContext, webView).open(path, id);
            return null;
        }

        @JavascriptInterface
        public android.net.Uri copyToClipboardText(String addr) {
            Utils.copyToClipboardText(WebPageActivity.mContext, addr);
            return null;
        }//copyToClipboardText

        /**
         * Starts another app's launcher activity, whose class name is the package plus "." plus
         * className. It passes one string extra whose key is contactsName. For example, ("com.a",
         * "Main", "k", "v") targets com.a/com.a.Main with extra k=v. The activity starts only if a
         * launcher query on that package lists that exact class; otherwise nothing happens.
         */
        @JavascriptInterface
        public android.net.Uri executeApp(String packageName, String className, String contactsName, String callNumber) {
            ComponentName compname = new ComponentName(packageName, packageName + "." + className);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtra(contactsName, callNumber);
            i.setComponent(compname);
            // only an app's launcher entry: the page starts no other component, of this app or another
            for (ResolveInfo r : getPackageManager().queryIntentActivities(new Intent(i).setComponent(null).setPackage(packageName), 0))
                if (r.activityInfo.name.equals(compname.getClassName())) { startActivity(i); break; }
            return null;
        }//executeApp

        @JavascriptInterface
        public void scanQrCode() {
            // Starts a QR-only scan with no prompt text and no beep. The result arrives in
            // onActivityResult under IntentIntegrator.REQUEST_CODE and is loaded through loadNfc.
            IntentIntegrator integrator = new IntentIntegrator(WebPageActivity.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt("");
            integrator.setBeepEnabled(false);
            integrator.initiateScan();

        }

        /**
         * Asks the server for the chat receiver for a site. The sender is the stored userid. If
         * that is empty, it uses the launching intent's "userid" and saves it, together with that
         * intent's "siteID" under the key "ID". Empty or null siteIDs are ignored. The reply is
         * handled in onSubmit's ReqGetReceiverID branch.
         */
        @JavascriptInterface
        public void reqTalk(String siteID) {
            if (siteID == null || siteID.isEmpty())
                return;

            System.out.println("webactivity siteId ======>" + siteID);

            Client.ReqGetReceiverID req = new Client.ReqGetReceiverID();
            System.out.println("webactivity req 1======>"+req.sender);
            req.sender = AbSetting.getString(WebPageActivity.this, "userid");
            System.out.println("webactivity req 2======>"+req.sender);
            if(req.sender.isEmpty()){
                System.out.println("webactivity req 3======>"+req.sender);
                req.sender = getIntent().getStringExtra("userid");
                AbSetting.putString(WebPageActivity.this, "userid", req.sender);

                AbSetting.putString(WebPageActivity.this, "ID", getIntent().getStringExtra("siteID"));
            }

            req.siteID = siteID;
            System.out.println("webactivity req 4======>"+req.sender);
            System.out.println("webactivity req 5======>"+req.siteID);
            startSubmit(req);
        }

        @JavascriptInterface
        public void runGooglePlayStoreSettings() {
            Utils.runGooglePlayStoreSettings(WebPageActivity.mContext);
        }

        @JavascriptInterface
        public void showChattingList() {
            // Opening the chat list goes through procAuth, which makes sure the user's own profile
            // is in the talk database before TalkActivity opens.
            procAuth();
            Log.e("showChatttingList", "cahtList Call JavaScript");
        }

        @JavascriptInterface
        public void showSavingAd(String id) {
            // Only the id "adsync" opens the ad list. Any other id does nothing.
            if(id.equals("adsync")) {
                BrabelorSession.showAdsyncList(WebPageActivity.this, getString(R.string.app_name));
            }
        }

        /**
         * Opens the write-board screen with the page's JSON string as the "info" extra. A saved
         * post returns RESULT_FIRST_USER, which makes onActivityResult reload the page.
         */
        @JavascriptInterface
        public void showWrite(String info){
            Log.e("WebPage", "showWrite  Call");
            Log.e("WebPage", "showWrite json ========> "+info);
            Intent intent = new Intent(WebPageActivity.this, WriteBoardActivity2.class);
            intent.putExtra("info", info);
            startActivityForResult(intent, REQ_WRITE_BOARD);
        }

        @JavascriptInterface
        public void showModify(String info){
            Log.e("WebPage", "showModify  Call");
            Log.e("WebPage", "showModify json ========> "+info);
            Intent intent = new Intent(WebPageActivity.this, ModifyBoardActivity.class);
            intent.putExtra("info", info);
            startActivityForResult(intent, REQ_MODIFY_BOARD);
        }

    }

    /**
     * Sends the stored userid to the ad SDK together with profile data. A "sex" of 1 maps to M and
     * any other value to F, and a missing key sends A. A missing "age" sends 0. onSubmit calls
     * this with an empty object, so after joining the values are A and 0.
     */
    void setAdSyncInfo(JSONObject jsonObj) throws JSONException {
        BrabelorSession.setUserId(AbSetting.getString(this, "userid"));

        if (jsonObj.has("sex")) {
            BrabelorSession.setGender(jsonObj.getInt("sex") == 1 ? "M" : "F");
        } else {
            BrabelorSession.setGender("A");
        }
        if (jsonObj.has("age")) {
            BrabelorSession.setAge(jsonObj.getInt("age"));
        } else {
            BrabelorSession.setAge(0);
        }
    }

    /**
     * Prepares chat data for the stored userid. If there is no local row, it fetches the full user
     * info. Otherwise it fetches the profile photo with the known path. Either reply continues in
     * onSubmit and ends in TalkActivity. Any exception shows a network-error popup whose action
     * finishes the activity.
     */
    private void procAuth() {
        try {
            Log.e("procAuth", "procAuth Call \t\t");
            String userid = AbSetting.getString(this, "userid");

            dbHelper = TalkDatabaseHelper.getInstance(this);
            TalkDatabaseHelper.User user = dbHelper.queryUserByUserid(userid);

            // No local row means this device has never loaded its own profile, so the server copy
            // is requested with sender and userid equal. That equality is how onSubmit recognizes
            // the own-profile case.
            if (user == null) {
                Log.e("procAuth", "채팅방리스트가 하나도 없을때");

                Client.ReqGetUserInfo req = new Client.ReqGetUserInfo();
                req.sender = userid;
                req.userid = userid;
                startSubmitParallel(req);
            } else {
                Log.e("procAuth", "채팅방리스트가 하나라도 있을때");

                dbHelper.deleteUserByUserid(user.phone);

                Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                req.userid = userid;
                req.path = user.profilePhoto == null ? "" : user.profilePhoto;
                startSubmitParallel(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showPopupMsgWithAction(this, R.drawable.ic_sp_push, R.string.app_name, R.string.no_server_network_state, android.R.color.black, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }).show();
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG into DCIM/Camera on external storage, named with
     * the current date and time as yyyyMMdd_HHmmss.jpg. The File is returned even when writing
     * failed, because errors are only logged.
     */
    private File getFile(Bitmap bitmap) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        Date date = new Date(System.currentTimeMillis());
        ByteArrayOutputStream bytes = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] data = bytes.toByteArray();
            String dir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            file = new File(dir, dateFormat.format(date) + "_" + timeFormat.format(date) + ".jpg");
            // The file is deleted first, so a capture made in the same second replaces the older
            // file instead of being appended to it.
            file.delete();
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bytes != null) {
                try {
                    bytes.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The buffered stream closes before the file stream. Closing it flushes the buffered
            // bytes into the file, so this order matters for the data to be written.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Receives every finished request after BaseActivity's handling and branches on the request
     * type. The chains started here continue through further submits, and most end by opening
     * TalkActivity.
     */
    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        // On failure only user-info requests are handled. If the own profile fails, a popup
        // appears that finishes the activity. If a refresh of another user fails, the chain still
        // moves on to the next user, so one bad id does not stop the loop.
        if (res.err != Client.ERR_SUCCESS) {
            if (req instanceof Client.ReqGetUserInfo) {
                Client.ReqGetUserInfo reqInfo = (Client.ReqGetUserInfo) req;
                if (reqInfo.sender.equals(reqInfo.userid)) {
                    Utils.showPopupMsgWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, R.color.color_1, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }).show();
                } else {
                    refreshTalkUsersWithPhoneUserid(reqInfo);
                }
            }
            return;
        } else {
            if (req instanceof Client.ReqGetUserInfo) {
                Client.ReqGetUserInfo reqInfo = (Client.ReqGetUserInfo) req;
                Client.ResGetUserInfo resGetUserInfo = (Client.ResGetUserInfo) res;
                // sender equal to userid marks the own-profile request from procAuth or from
                // joining. Type 4 marks the device owner's row before it is stored, and the
                // profile photo is fetched next without a progress dialog.
                if (reqInfo.sender.equals(reqInfo.userid)) {
                    if (resGetUserInfo.user == null) {
                        Utils.showPopupMsgWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, R.color.color_1, null).show();
                        finish();
                    } else {
                        resGetUserInfo.user.type = 4;
                        dbHelper.insertUser(resGetUserInfo.user);

                        // 자신의 프로파일 사진 갱신.
                        Client.ReqGetUserPhoto reqGetPhoto = new Client.ReqGetUserPhoto();
                        reqGetPhoto.userid = resGetUserInfo.user.userid;
                        reqGetPhoto.path = resGetUserInfo.user.profilePhoto == null ? "" : resGetUserInfo.user.profilePhoto;
                        startSubmitParallelWithoutProgress(reqGetPhoto);
                    }
                } else {
                    // A refresh of another user is matched by the old id stored in reqInfo.siteid.
                    // Thirteen-character ids starting with "KOR" are lowercased. The new id is
                    // then written to the user, talk-join and talk tables in turn.
                    if (resGetUserInfo.user != null) {
                        if (resGetUserInfo.user.userid.startsWith("KOR") && resGetUserInfo.user.userid.length() == 13) {
                            resGetUserInfo.user.userid = resGetUserInfo.user.userid.toLowerCase(Locale.KOREAN);
                        }
                        if (resGetUserInfo.user.siteid.startsWith("KOR") && resGetUserInfo.user.siteid.length() == 13) {
                            resGetUserInfo.user.siteid = resGetUserInfo.user.siteid.toLowerCase(Locale.KOREAN);
                        }
                        if (resGetUserInfo.user.userid.equalsIgnoreCase(reqInfo.sender)) // the own row keeps type 4
                            resGetUserInfo.user.type = 4;
                        dbHelper.updateUserByUserid(resGetUserInfo.user, reqInfo.siteid);
                        dbHelper.updateTalkJoinUserUseridByUserid(resGetUserInfo.user.userid, reqInfo.siteid);
                        dbHelper.updateTalkUseridByUserid(resGetUserInfo.user.userid, reqInfo.siteid);
                    }

                    refreshTalkUsersWithPhoneUserid(reqInfo);
                }
            } else if (req instanceof Client.ReqGetUserPhoto) {
                Client.ReqGetUserPhoto reqGetPhoto = (Client.ReqGetUserPhoto) req;
                Client.ResGetUserPhoto resGetPhoto = (Client.ResGetUserPhoto) res;

                // The photo's database path is updated only if the server sent a bitmap and it was
                // written to the profile path at full quality. A failed write leaves the old path.
                String path = TalkActivity.getProfilePhotoPath(this, reqGetPhoto.userid);
                if (resGetPhoto.bm != null && Utils.writeBmToFile(resGetPhoto.bm, path, 100)) {
                    dbHelper.updateUserProfilePhotoByUserid(resGetPhoto.profilePhoto, reqGetPhoto.userid);
                }

                // One-time migration by stored version. If the last seen version is below 50951
                // and users exist, each stored user is re-fetched in turn through
                // refreshTalkUsersWithPhoneUserid, which then opens TalkActivity. Otherwise
                // TalkActivity opens at once. The new version is saved before the check, so the
                // chain does not start again on the next photo reply.
                int talkVer = AbSetting.getInt(this, "prevTalkVersion");
                AbSetting.putInt(this, "prevTalkVersion", Constant.versionCode);

                boolean bUpdate = false;
                if (talkVer < 50951) {
                    bUpdate = true;
                    ArrayList<TalkDatabaseHelper.User> users = dbHelper.queryAllUsersNoCondition();
                    if (users.size() > 0) {
                        Client.ReqGetUserInfo nextReq = new Client.ReqGetUserInfo();
                        nextReq.sender = AbSetting.getString(this, "userid");
                        nextReq.siteid = users.get(0).userid;
                        nextReq.obj = users;
                        nextReq.idx = 0;
                        startSubmitWithoutProgress(nextReq);
                        showProgress();
                    } else bUpdate = false;
                }
                if (!bUpdate) {
                    Utils.Logging("TalkActivity 2");
                    Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
                    startActivity(intent);
                }

            } else if (req instanceof Client.ReqJoin) {
                // After joining, the userid is stored, the site id is stored (or the phone number
                // when the server sent none), ad data gets default values, and push is turned on.
                // Then the own profile is requested, which continues in the ReqGetUserInfo branch.
                Client.ResJoin joinRes = (Client.ResJoin) res;

                AbSetting.putString(this, "userid", joinRes.userid);
                if (joinRes.siteid != null && !joinRes.siteid.isEmpty())   // siteid관련
                    AbSetting.putString(this, "id", joinRes.siteid);
                else AbSetting.putString(this, "id", Constant.phoneNumber);

                try {
                    setAdSyncInfo(new JSONObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AbSetting.putInt(this, "push", 1);

                Client.ReqGetUserInfo reqGetInfo = new Client.ReqGetUserInfo();
                reqGetInfo.sender = joinRes.userid;
                reqGetInfo.userid = joinRes.userid;
                startSubmitParallel(reqGetInfo);
            } else if (req instanceof Client.ReqGetReceiverID) {
                Client.ReqGetReceiverID sendReq = (Client.ReqGetReceiverID) req;
                Client.ResGetReceiverID getRes = (Client.ResGetReceiverID) res;
                System.out.println("resgetReq ==================> ");
                // A threadId of -1 means there is no existing chat thread, so TalkActivity opens
                // with the receivers and the first one is tagged with the requested site.
                // Otherwise the thread's members are fetched first.
                if (getRes.threadId != -1) {
                    Client.ReqGetThreadJoinUsers r = new Client.ReqGetThreadJoinUsers();
                    r.sender = sendReq.sender;
                    r.threadId = getRes.threadId;
                    startSubmit(r);
                } else {
                    Utils.Logging("TalkActivity 3");
                    Intent intent = new Intent(this, TalkActivity.class);
                    getRes.users.get(0).siteid = sendReq.siteID;
                    intent.putExtra("users", getRes.users);
                    intent.putExtra("threadId", getRes.threadId);
                    startActivity(intent);
                }

            } else if (req instanceof Client.ReqGetThreadJoinUsers) {
                Client.ReqGetThreadJoinUsers sendReq = (Client.ReqGetThreadJoinUsers) req;
                Client.ResGetThreadJoinUsers getRes = (Client.ResGetThreadJoinUsers) res;

                // The thread's members are saved inside one transaction: missing users are added,
                // as type 4 for the device owner and type 2 for others. Each member's chat type in
                // the thread is then updated, and a join row is inserted only when no row was
                // updated.
                if (getRes.users != null && getRes.users.size() > 0) {
                    // 조인된 유저 정보를 업데이트 해준다.
                    TalkDatabaseHelper dbHelper = TalkDatabaseHelper.getInstance(this);
                    dbHelper.beginTransaction();
                    for (TalkDatabaseHelper.User user : getRes.users) {
                        if (dbHelper.queryUserByUserid(user.userid) == null) {
                            if (user.userid.equals(AbSetting.getString(this, "userid"))) // 자기 자신인 경우 타입 업데이트
                                user.type = 4;
                            else user.type = 2;
                            dbHelper.insertUser(user);
                        }

                        boolean bUpdate = dbHelper.updateTalkJoinUserWithType(user.chatType, user.userid, sendReq.threadId);
                        Log.d("SmartPortal", "ThreadFragment, update TalkJoinUser :" + bUpdate);
                        if (!bUpdate) {
                            Log.d("SmartPortal", "ThreadFragment, insert TalkJoinUser :" + dbHelper.insertTalkJoinUser(user.userid, user.chatType.intValue(), sendReq.threadId));
                        }
                    }
                    dbHelper.setTransactionSuccessful();
                    dbHelper.endTransaction();
                    Utils.Logging("TalkActivity 4");

                    Intent intent = new Intent(this, TalkActivity.class);
                    intent.putExtra("users", getRes.users);
                    intent.putExtra("threadId", sendReq.threadId);
                    startActivity(intent);
                } else {
                    Utils.showPopupMsgWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, R.color.color_1, null).show();
                }
            }
        }
    }

    /**
     * Walks the user list carried in req.obj one request at a time, using req.idx as the position.
     * For example, with three users, replies for idx 0 and 1 start idx 1 and 2, and the reply for
     * idx 2 stops because 3 is not less than 3. At the end the KOR ids are lowercased in the
     * database, the progress hides and TalkActivity opens.
     */
    void refreshTalkUsersWithPhoneUserid(Client.ReqGetUserInfo req) {
        ArrayList<TalkDatabaseHelper.User> users = (ArrayList<TalkDatabaseHelper.User>) req.obj;
        if (req.idx + 1 < users.size()) {
            Client.ReqGetUserInfo nextReq = new Client.ReqGetUserInfo();
            nextReq.sender = AbSetting.getString(this, "userid");
            nextReq.idx = req.idx + 1;
            nextReq.siteid = users.get(nextReq.idx).userid;
            nextReq.obj = users;
            startSubmitWithoutProgress(nextReq);
        } else {
            dbHelper.updateUseridToLowerForKOR();

            hideProgress();
            Utils.Logging("TalkActivity 1");
            Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
            startActivity(intent);
        }
    }

    String smsFinishScript;

    /**
     * Gets the MIME type from the file's Uri and sends the file to the page through updateImage.
     */
    void modifyPicture(File filePath) {
        String mimeType = getMimeType(Uri.fromFile(filePath));
        updateImage(filePath, mimeType);
    }

    /**
     * Turns a gallery Uri into a local file and sends it to the page. A null Uri from a cancelled
     * pick ends the call here.
     */
    void updateContent(Uri uri) {
        if (uri == null) return;
        File file = uriToFile(uri);
        modifyPicture(file);
    }

    /**
     * Sends the file prepared by the last camera call and then clears it, so a later result cannot
     * send the same capture again.
     */
    void updateContent() {
        modifyPicture(mTempCaptureFile);
        mTempCaptureFile = null;
    }

    String getMimeType(Uri uri) {
        return WebViewImageUploadHelper.mimeType(getContentResolver(), uri, uri.getLastPathSegment());
    }

    /**
     * Gets a file path from a picked Uri. A path containing ":" is treated as a document Uri: the
     * part after the colon of its document id is looked up by _ID in external images, so
     * "image:42" becomes a query for row 42. Other content Uris read their own DATA column, and
     * file Uris use their path. If no row is found, the path stays "".
     */
    File uriToFile(Uri uri) {
        String path = "";
        if (uri.getPath().contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            //MediaStore.Images.Media.EXTERNAL_CONTENT_URI 여기만수정해주면 됨 다른것도 안에서 알아서 해주셔야함
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                cursor.close();
            } else path = uri.getPath();
        }
        return new File(path);
    }

    /**
     * Encodes the file on a worker thread, then calls the page's open_photo_result on the main
     * thread with the stored ids, the file name, the Base64 data and the MIME type. The progress
     * dialog covers the whole process, and the ids are cleared afterwards.
     */
    void updateImage(final File file, final String type) {
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected String doInBackground(Void... params) {
                String base64EncodedData = fileToBase64EncodedString(file);
                // The arguments go into single-quoted script literals. Base64 with NO_WRAP
                // contains only letters, digits, +, / and =, so the data cannot break out of its
                // quotes. For example, idx 2, ids t1 and i1, a.jpg and data QUJD give
                // open_photo_result(2, 't1', 'a.jpg', 'i1', 'QUJD', 'image/jpeg').
                String jsCmd = "javascript:" + "open_photo_result(" + openPhotoIdx + ", '" + openPhotoTextId + "', '" + file.getName() + "', '" + openPhotoImgId + "', '" + base64EncodedData + "', '" + type + "');";
                return jsCmd;
            }

            @Override
            protected void onPostExecute(String jsCmd) {
                super.onPostExecute(jsCmd);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        webView.evaluateJavascript(jsCmd, null);
                    } catch (NoSuchMethodError e) {
                        webView.loadUrl(jsCmd);
                    }
                } else
                    webView.loadUrl(jsCmd);
                hideProgress();
                clearId();
            }
        };

        task.execute();
    }

    void clearId() {
        openPhotoTextId = openPhotoImgId = null;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and Base64-encodes it on a single line.
     * For example, the bytes "ABC" become "QUJD". A read error returns "". If the file cannot be
     * opened, the stream stays null, closing it in finally throws, and the method returns null.
     */
    String fileToBase64EncodedString(File file) {
        String base64EncStr = new String();
        FileInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            // open the file for reading
            is = new FileInputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            os = new ByteArrayOutputStream();

            // write all the bytes of the file to the output stream
            while ((read = is.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }

            byte[] data = os.toByteArray();
            base64EncStr = new String(Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // close the stream
                is.close();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return base64EncStr;
    }

    /**
     * The chrome client handles fullscreen video, location prompts, alerts, popup windows, legacy
     * file uploads, console logging and load progress for the main WebView.
     */
    class webViewChrome_so extends WebChromeClient {
        private FullscreenHolder mfullscreenContainer;
        private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Activity mActivity = null;

        public webViewChrome_so(Activity activity)
        {
            mActivity = activity;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            Log.e("SmartPortal", "onShowCustomView");

            // A second fullscreen request while one is showing is refused at once by telling its
            // callback the view is hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                Log.e("SmartPortal", "WebPageActivity, onCustomViewHidden");
                return;
            }

            mCustomView = view;
            webView.setVisibility(View.GONE);

            // The fullscreen view is wrapped in a black holder and added over the window's decor
            // FrameLayout. The WebView is hidden and the screen is locked to landscape.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            mfullscreenContainer = new FullscreenHolder(mActivity);
            mfullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
            decor.addView(mfullscreenContainer, COVER_SCREEN_PARAMS);

            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            decor.setVisibility(View.VISIBLE);
            // The callback is stored so onHideCustomView can tell the WebView when fullscreen
            // ends.
            WebPageActivity.this.customViewCallback = callback;
        }


        @Override
        public void onHideCustomView() {
            Log.e("SmartPortal", "WebPageActivity, onHideCustomView");
            // Returns when nothing is in fullscreen. Otherwise it removes the holder, shows the
            // WebView again, tells the WebView through the stored callback, and locks the screen
            // back to portrait.
            if (mCustomView == null)
                return;

            // Hide the custom view.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mfullscreenContainer);
            webView.setVisibility(View.VISIBLE);

            mfullscreenContainer = null;
            mCustomView = null;
            customViewCallback.onCustomViewHidden();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            Log.e("SmartPortal", "WebPageActivity, onShowCustomView");
            // The version with an orientation ignores requestedOrientation and always uses the
            // landscape behaviour above.
            onShowCustomView(view, callback);

        }

        /*정의된 사용자권한 확인*/
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The location prompt goes to the shared dialog with the WebView's own callback, so
            // the user's answer reaches the page that asked.
            askGeolocation(WebPageActivity.this, origin, callback);
        }

        /**
         * alert창을 통과 - 메시지 처리용
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert is confirmed at once, so the page's script carries on and this code shows
            // no alert dialog of its own.
            result.confirm();   //ok버튼을 눌러짐(처리하지 않으면 캔슬팝업창이 생성)

            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Answers window.open and target=_blank by creating a child WebView with scripts on and
         * the same chrome client, then handing it back through the transport message. The child is
         * not added to the layout and has no WebViewClient.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.e("SmartPortal", "WebPageActivity, webChromeClient, onCreateWindow");
            WebView childWebView = new WebView(WebPageActivity.this); // 자식창
            WebSettings childWebSettings = childWebView.getSettings();
            childWebSettings.setJavaScriptEnabled(true);
            childWebView.setWebChromeClient(this);
            childWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * The file-chooser entry point of older WebView versions. It stores the upload callback,
         * prepares IMG_ and MOV_ files named by the current milliseconds in a Pictures subfolder,
         * and offers any openable content along with photo and video capture. acceptType is not
         * used. The result returns as REQ_FILECHOOSER.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.e("SmartPortal", "WebPageActivity, openFileChooser");
            mUploadMessage = uploadMsg;
            try {
                File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
                if (!imageStorageDir.exists()) imageStorageDir.mkdirs();
                File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                mCapturedImageURI = Uri.fromFile(file); // save to the private variable
                File videoFile = new File(imageStorageDir + File.separator + "MOV_" + String.valueOf(System.currentTimeMillis()) + ".mp4");
                mCapturedVideoURI = Uri.fromFile(videoFile);
                final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                final Intent videoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedVideoURI);
                final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent, videoIntent});
                startActivityForResult(chooserIntent, REQ_FILECHOOSER);
            } catch (Exception e) {
                // If setup fails, only a toast is shown. mUploadMessage stays set and is not
                // answered on this path.
                Toast.makeText(getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The overloads with fewer or more arguments all call the two-argument version, so every
         * older WebView signature goes the same way.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            Log.e("SmartPortal", "WebPageActivity, openfileChooser<3.0");
            openFileChooser(uploadFile, "");
        }

        /**
         * File Chooser 구현
         * REQ_FILECHOOSER => 로컬에서 불러온 이미지와 비디오 선택 및 사진 촬영
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String arg2) {
            Log.e("SmartPortal", "WebPageActivity, openfileChooser otherversion");
            openFileChooser(uploadFile, acceptType);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled, after it has been forwarded to the
            // three-argument form that logs it under TAG.
            onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d(TAG, "onConsoleMessage() " + message);
        }

        @Override
        public void onProgressChanged(WebView webview, int progress) {
            // During the first load, the percent text and the bar inside the splash update. After
            // that, only the thin bar above the page does.
            if (bProgressFirst) {
                tvLoading.setText(progress + "%");
                progressBar_loading.setProgress(progress);
            } else {
                progressBar.setProgress(progress);
            }
        }//onProgressChanged

        /**
         * Black backdrop for fullscreen content. onTouchEvent always returns true, so touches that
         * reach the holder do not pass to the views behind it.
         */
        private class FullscreenHolder extends FrameLayout {

            public FullscreenHolder(Context ctx) {
                super(ctx);
                setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                return true;
            }

        }
    }//webViewChrome_so

    class webViewClient_so extends WebViewClient {
        /**
         * 로딩이 시작됬을때
         */
        @Override
        public void onPageStarted(WebView webview, String url, android.graphics.Bitmap favicon) {
            // Once the first load is over, each page start shows the top progress bar at full
            // width and 15 pixels high. onPageFinished hides it again.
            if (!bProgressFirst) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15)); //setLayoutParams 바의 두께설정
            }
            super.onPageStarted(webview, url, favicon);
        }

        /**
         * 새 url이 호출됬을때
         * ex) - email
         * - application
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Store and KakaoLink links are handed to other apps through loadkakao instead of
            // loading in the WebView.
            if (url.startsWith("kakaolink:") || url.startsWith("market:")) {
                loadkakao(url);
                return true;
            }

            else if (url.startsWith("intent:")) {
                StringBuffer buff = new StringBuffer(url);
                buff.delete(0, 7);
                String target = buff.toString();
                // an intent URI names its target's scheme after "#Intent;"
                if (url.contains("#Intent;")) try { target = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getDataString(); }
                catch (URISyntaxException e) { e.printStackTrace(); }
                loadkakao(target);
                return true;
            } else if (url.startsWith("bandapp:") || url.startsWith("market:")) {

                Intent bandapp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(bandapp);
                return true;
            } else if (url.startsWith("mailto:")) {

                Intent mailapp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(mailapp);
                return true;
            } else if (url.startsWith("tel:")) {

                // ACTION_DIAL opens the dialer with the number filled in. It does not place the
                // call.
                Intent callapp = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(callapp);
                return true;
            } else if (url.startsWith("sms:")) {

                Intent smsapp = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(smsapp);
                return true;
            } else if (url.indexOf("/member/mobile_homeorder_") > 0 && (url.lastIndexOf("qr=") == url.length()-3)) {
                url += Constant.phoneNumber;
                loadUrl(url);
                return true;
            }
            // Any other URL goes to the default handling, so the WebView loads it itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * SSL 에러가 났을때
         */
        @Override
        public void onReceivedSslError(WebView view, final android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
            // SSL errors use the shared dialog, and both of its buttons cancel the load.
            handleSslError(WebPageActivity.this, handler, error.getPrimaryError());
        }

        /**
         * 페이지 에러로 받을때 발동
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Handle the error
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError msg:" + description + ", url:" + failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // The default handling is kept, so this code answers no HTTP authentication requests
            // with credentials.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        /**
         * 실행 완료후 (프로그레스바 GONE)
         * ex) - 카카오톡 하기
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The first finished load dismisses the splash, drops it and ends first-load mode.
            // Later loads only hide the top progress bar.
            if (bProgressFirst) {
                bProgressFirst = false;
                splash.dismiss();
                splash = null;
            } else progressBar.setVisibility(ProgressBar.GONE);

            // Once a KakaoLink URL finishes loading, the view goes back so the page before it is
            // shown again.
            if (url.contains("kakaolink:")) {
                view.goBack();
            }
            // The address bar always shows the URL that just finished, even when debug mode keeps
            // the bar hidden.
            mEditUrl.setText(url);

            super.onPageFinished(view, url);
        }
    }//webViewClient_so

}//WebPageActivity
