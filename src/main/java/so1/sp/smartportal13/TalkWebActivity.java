/*
 * Shows chat web pages in one WebView, sets up its settings, hands special link schemes to other
 * apps, and gives pages a JavaScript bridge named "Android" for dialogs, file picks, app launches
 * and chat requests. The chat-host cookie is saved with the WebView state in onSaveInstanceState
 * and put back by setCookieIfRequired from onCreate and onRestoreInstanceState. File requests from
 * older WebViews go from openFileChooser through startActivityForResult to onActivityResult, which
 * answers mUploadMessage. A reqTalk call from a page sends a request whose reply arrives in
 * onSubmit; that reply can send a second request before TalkActivity opens. Full-screen video
 * swaps the WebView for a black holder on the decor view, and onStop takes that holder down.
 */
package so1.sp.smartportal13;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Browser;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brabelor.lib.BrabelorSession;

import java.io.File;
import java.net.URISyntaxException;

import so1.sp.smartportal13.setting.SettingActivity;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

/**
 * Also acts as a GeolocationPermissions.Callback, but its invoke has an empty body; the chrome
 * client sends geolocation prompts to WebPageActivity.askGeolocation.
 */
@SuppressWarnings("deprecation")
public class TalkWebActivity extends BaseActivity implements GeolocationPermissions.Callback {
	/**
	 * MIME wildcard for ACTION_GET_CONTENT, so the picker offers files of any type.
	 */
	public static final String CHOOSE_TYPE = "*/*";

	/**
	 * onActivityResult routes on request codes, so this value must stay different from
	 * REQ_WRITE_BOARD and from the upload helper's codes.
	 */
	private static final int REQ_FILECHOOSER = 2888;
	/**
	 * Target files that openFileChooser prepares for camera and video capture; onActivityResult
	 * falls back to them when the returned intent is null.
	 */
	private Uri mCapturedImageURI = null;
	private Uri mCapturedVideoURI = null;

	/**
	 * Pending file callback from an older WebView. openFileChooser sets it, and onActivityResult
	 * answers it and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private WebView webView;
	 /**
	  * Kept from onShowCustomView so onHideCustomView can tell the WebView that full-screen mode
	  * has ended.
	  */
	 private WebChromeClient.CustomViewCallback customViewCallback;
	private WebSettings webSettings;
	/**
	 * Static reference reset to this activity in each onResume; bridge methods use it as the
	 * context for dialogs, clipboard and the upload helper.
	 */
	static Context mContext;
	private ProgressBar progressBar;

	/**
	 * Request code for WriteBoardActivity, which showWrite starts; a RESULT_FIRST_USER reply
	 * reloads the page.
	 */
	final int REQ_WRITE_BOARD = 2887;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == REQ_FILECHOOSER) // Make old WebView work
		{
			// A result that arrives when no callback is pending is dropped.
			if(null == mUploadMessage)
				return;

			// Stays null when the user cancels, so the WebView gets null and the page's file input
			// ends with no file.
			Uri result = null;

			if(RESULT_OK == resultCode)
			{
				try{
					// A pick from the file list returns an intent with data, but a capture app
					// writing to EXTRA_OUTPUT can return no intent. In that case the image file is
					// checked first and then the video file. Example: after a photo,
					// IMG_<millis>.jpg exists, so result is mCapturedImageURI.
					if(intent != null)
						result = intent.getData();

					else{
						File imageFile = new File(mCapturedImageURI.getPath());
						if(imageFile.exists()) result = mCapturedImageURI ;
						else{
							File videoFile = new File(mCapturedVideoURI.getPath());
							if (videoFile.exists()) result = mCapturedVideoURI;
						}
					}
				}
				catch (Exception e){Log.e("SmartPortal", "TalkWebActivity, activity :" + e);}
			}

			// The callback is answered even with null; it is then cleared so a later result
			// without a pending request is ignored.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

		else if (requestCode == WebViewImageUploadHelper.REQ_GALLERY) {
			// Gallery result: uri stays null on cancel or with no data, and the helper gets it
			// either way.
			Uri uri = null;
			if ((intent != null) && (resultCode == RESULT_OK)) {
				uri = intent.getData();
			}
			WebViewImageUploadHelper uploadHelper = WebViewImageUploadHelper
					.getInstance(this, webView);
			uploadHelper.updateContent(uri);
		}

		else if(requestCode == WebViewImageUploadHelper.REQ_CAMERA) {
			// Camera result: only a successful capture reaches the helper, through its no-argument
			// updateContent.
			if((resultCode == RESULT_OK)) {
				WebViewImageUploadHelper uploadHelper = WebViewImageUploadHelper
						.getInstance(this, webView);
				uploadHelper.updateContent();
			}
		}

		else if(requestCode == REQ_WRITE_BOARD){
			// WriteBoardActivity replies with RESULT_FIRST_USER, and the page reloads.
			if(resultCode == RESULT_FIRST_USER) webView.reload();
		}
	}

	/**
	 * Restores the cookie that onSaveInstanceState stored under "cookie". A null bundle, as on a
	 * first launch, does nothing. Before Lollipop the CookieManager shared through IntroActivity
	 * is used and created with CookieSyncManager if it is absent. All cookies are removed before
	 * the saved value is set. Before Lollipop, a sync then runs, followed by a 500 ms wait whose
	 * interruption is ignored.
	 */
	void setCookieIfRequired(Bundle bundle)
	{
		if(bundle == null) return;
		String szCookie = bundle.getString("cookie");
		CookieManager cookieManager;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (IntroActivity.cookieManager == null) {
				CookieSyncManager.createInstance(this);
				IntroActivity.cookieManager = CookieManager.getInstance();
			}
			cookieManager = IntroActivity.cookieManager;
		}
		else
		{
			cookieManager = CookieManager.getInstance();
		}
		cookieManager.removeAllCookie();
		cookieManager.setCookie(".chat-host.example", szCookie);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The cookie is restored before initWebview and any load, so the first request carries it. The
	 * phone number is read before loadUrl because relative URLs are built from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_web);

		Log.d("SmartPortal", "TalkWebActivity, onCreate");

		setCookieIfRequired(savedInstanceState);

		Intent intent 	= getIntent();
		String url		= intent.getStringExtra("url");

		progressBar=(ProgressBar)findViewById(R.id.progressBar);

		initWebview();

		if(Constant.phoneNumber == null) Constant.phoneNumber = Utils.getPhoneNumber(this);

		// An intent with no action loads its "url" extra directly; any other intent goes through
		// onNewIntent, which reads VIEW data or the same extra.
		if(intent.getAction() == null || intent.getAction().isEmpty()){
			loadUrl(url);
		}
		else onNewIntent(intent);
	}

	 /**
	  * Sets up the WebView once per onCreate. The cache is cleared and LOAD_NO_CACHE is set, so
	  * each load is fetched from the network. The chrome and view clients are installed, the user
	  * agent is rewritten, and the "Android" bridge is attached.
	  */
	 private void initWebview() {
		 webView = (WebView) findViewById(R.id.talk_web_view);
		 webSettings = webView.getSettings();
		 
		 webSettings.setJavaScriptEnabled(true);
		 webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		 webSettings.setSupportMultipleWindows(true);
		 webSettings.setAppCacheEnabled(false);
		 
		 webView.clearCache(true);
		 webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 
		 webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		 
		 webSettings.setPluginState(WebSettings.PluginState.ON);
		 webView.getSettings().setAllowFileAccess(true);
		 webView.getSettings().setSaveFormData(true);
		 webSettings.setLoadsImagesAutomatically(true);
		 webView.dispatchWindowVisibilityChanged(View.GONE);
		 
		 webView.setFocusable(true);
		 webView.setFocusableInTouchMode(true);
		 webSettings.setGeolocationEnabled(true);
		 webSettings.setDomStorageEnabled(true);
		 // WebView database files go under the app's own files directory.
		 webSettings.setDatabasePath(getFilesDir() + "/databases/");
		 webSettings.setDefaultTextEncodingName("utf-8");

		 webView.getSettings().setBuiltInZoomControls(true);
		 webView.getSettings().setSupportZoom(true);
		 webSettings.setLoadWithOverviewMode(true);
		 webSettings.setUseWideViewPort(true);
		 webSettings.setLoadWithOverviewMode(true);
		 webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		 // From Honeycomb on, the view gets a hardware layer and the on-screen zoom buttons are
		 // hidden; pinch zoom stays on through setBuiltInZoomControls.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			 webView.getSettings().setDisplayZoomControls(false);
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		 }
		 
		 // Text zoom is fixed at 100 percent on versions above Ice Cream Sandwich.
		 if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 webSettings.setTextZoom(100);
		 }

		 // Kept in a field so hideCustomView can call the same client's onHideCustomView.
		 mWebChromeClient = new webViewChrome_so(this);
		 webView.setWebChromeClient(mWebChromeClient);
		 webView.setWebViewClient(new webViewClient_so());
		 
		 PackageInfo pi = null;
		 try {
			 pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 }

		 // Each "Android" in the default user agent becomes "vc:<versionCode> pkg:<package>
		 // userid:<id> MobileApp Android", and "Chrome" is removed. Example: versionCode 13 and
		 // userid u1 give "vc:13 pkg:so1.sp.smartportal13 userid:u1 MobileApp Android". If package
		 // info lookup fails, only "MobileApp Android" is used.
		 String packageName = "MobileApp Android";
		 if(pi != null) packageName = "vc:"+ pi.versionCode + " pkg:" + getPackageName() + " userid:"+ AbSetting.getString(this, "userid") + " " + packageName;

		 webSettings.setUserAgentString(webSettings.getUserAgentString().replace("Android", packageName).replace("Chrome", ""));
		 // Every page loaded in this view, and in the views onCreateWindow creates, can reach
		 // JavascriptInterfaceProc as window.Android.
		 webView.addJavascriptInterface(new JavascriptInterfaceProc(), "Android");
	}
	 
	 private void loadUrl(String url){
		 Log.d("SmartPortal", "TalkWebActivity, loadUrl:" + url);
		 if (url == null) return;

		 // relative paths are loaded from the user's own host
		 if(!url.startsWith("http://") && !url.startsWith("https://")){
			 String sufix = "";
			 if(url.charAt(0) != '/') sufix = "/";
			 url = "https://" + Constant.phoneNumber + ".chat-host.example" + sufix + url;
		 }
		 webView.loadUrl(url);
	 }

	/**
	 * Saves the WebView history plus the current cookie for the chat domain, under the "cookie"
	 * key that setCookieIfRequired reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		CookieManager cookieManager;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (IntroActivity.cookieManager == null) {
				CookieSyncManager.createInstance(this);
				IntroActivity.cookieManager = CookieManager.getInstance();
			}
			cookieManager = IntroActivity.cookieManager;
		}
		else
		{
			cookieManager = CookieManager.getInstance();
		}

		String szCookie = cookieManager.getCookie(".chat-host.example");

		outState.putString("cookie", szCookie);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The cookie is set before restoreState, so pages reloaded from the saved state send it.
		setCookieIfRequired(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	/**
	 * Updates mContext, restarts cookie sync before Lollipop, and resumes WebView timers.
	 * WebView.onResume is called by reflection, and any exception there is printed and skipped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mContext = this;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			CookieSyncManager.getInstance().startSync();
		}

		try {
			webView.resumeTimers();
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors onResume. pauseTimers stops JavaScript timers for every WebView in the process, not
	 * only this one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if(CookieSyncManager.getInstance() != null)	CookieSyncManager.getInstance().stopSync();
		}
	 
		try {
			webView.pauseTimers();
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Before Lollipop, closing this screen clears every cookie in the CookieManager shared
		// through IntroActivity.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && IntroActivity.cookieManager != null) {
			IntroActivity.cookieManager.removeAllCookie();
		}
		super.onDestroy();
	}
	
	class webViewClient_so extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			// Each page start shows the progress bar as a full-width strip 15 pixels high;
			// onProgressChanged hides it when progress reaches 100.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15);
			progressBar.setLayoutParams(params);

			Log.d("SmartPortal", "TalkWebActivity, onPageStarted(), URL=" + url);

			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			progressBar.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15);
			progressBar.setLayoutParams(params);
			
			Log.d("SmartPortal", "TalkWebActivity, shouldOverrideUrlLoading(), URL=" + url);
			
			// 카카오톡
			if(url.startsWith("kakaolink:") || url.startsWith("market:")) {
				loadkakao(url);
				return true;
			}
			
			else if(url.startsWith("intent:")) {
				StringBuffer buf = new StringBuffer(url);
				buf.delete(0, 7);

				String target = buf.toString();
				// an intent URI names its target's scheme after "#Intent;"
				if (url.contains("#Intent;")) try { target = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getDataString(); }
				catch (URISyntaxException e) { e.printStackTrace(); }
				loadkakao(target);

				return true;
			}

			// 밴드 앱 호출
			else if(url.startsWith("bandapp:") || url.startsWith("market:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			else if(url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			
			//전화연결 
			else if(url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			else if(url.indexOf("/member/mobile_homeorder_") > 0 && url.lastIndexOf("qr=") == url.length() -3){
				url += Constant.phoneNumber;
				loadUrl(url);
				return true;
			}
			
			// Any other URL goes to the default WebViewClient, which lets the WebView load it.
			return super.shouldOverrideUrlLoading(view, url);
		}


		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			// SSL errors go to WebPageActivity with only the primary error code.
			WebPageActivity.handleSslError(TalkWebActivity.this, handler, error.getPrimaryError());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String msg, String url) {
			super.onReceivedError(view, errorCode, msg, url);
			
			Log.d("SmartPortal", "TalkWebActivity, onReceivedError msg:" + msg + ", url:" + url);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("SmartPortal", "TalkWebActivity, onPageFinished");

			// leave pages that carry a kakaolink
			if(url.contains("kakaolink:")) view.goBack();

			super.onPageFinished(view, url);
		}
	}

	/**
	 * Handles replies to requests sent by startSubmit; a non-success error code is logged and ends
	 * handling. A receiver lookup with threadId -1 opens TalkActivity with the returned users. Any
	 * other threadId sends a follow-up request for that thread's members, whose reply opens
	 * TalkActivity after storing them.
	 */
	@Override
	public void onSubmit(Client.Req reqClient, Client.Res resClient){
		super.onSubmit(reqClient, resClient);

		if(resClient.err != Client.ERR_SUCCESS) {
			Log.e("SmartPortal", "TalkWebActivity, error:"+resClient.err);
			return;
		}

		else if(reqClient instanceof Client.ReqGetReceiverID){
			Client.ReqGetReceiverID reqReceiver = (Client.ReqGetReceiverID)reqClient;
			Client.ResGetReceiverID resReceiver = (Client.ResGetReceiverID)resClient;

			if(resReceiver.threadId != -1){
				Client.ReqGetThreadJoinUsers reqData = new Client.ReqGetThreadJoinUsers();
				reqData.sender = reqReceiver.sender;
				reqData.threadId = resReceiver.threadId;
				startSubmit(reqData);
			}
			else{
				Intent intent = new Intent(this, TalkActivity.class);

				// The first user gets the siteID of the request, so the list must hold at least
				// one user here.
				resReceiver.users.get(0).siteid = reqReceiver.siteID;

				intent.putExtra("users", resReceiver.users);
				intent.putExtra("threadId", resReceiver.threadId);
				startActivity(intent);
			}
		}
		else if(reqClient instanceof Client.ReqGetThreadJoinUsers){
			Client.ReqGetThreadJoinUsers reqJoinUsers = (Client.ReqGetThreadJoinUsers)reqClient;
			Client.ResGetThreadJoinUsers resJoinUsers = (Client.ResGetThreadJoinUsers)resClient;

			// Inside one transaction, each user not yet stored is inserted, with type 4 for the
			// signed-in user and 2 for others. The user's join row is then updated, or inserted
			// when the update returns false. Example: thread 7 with new self user A and stored
			// user B inserts A as type 4, and both get join rows for 7.
			if(resJoinUsers.users != null && resJoinUsers.users.size() > 0) {
				TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(this);

				db.beginTransaction();
				for (TalkDatabaseHelper.User user : resJoinUsers.users) {
					if (db.queryUserByUserid(user.userid) == null) {
						if(user.userid.equals(AbSetting.getString(this, "userid"))) user.type = 4;
						else user.type = 2;
						db.insertUser(user);
					}

					boolean bResult = db.updateTalkJoinUserWithType(user.chatType, user.userid, reqJoinUsers.threadId);
					Log.d("SmartPortal", "ThreadFragment, update TalkJoinUser :"+bResult);
					if(!bResult){
						Log.d("SmartPortal", "ThreadFragment, insert TalkJoinUser :"
								+ db.insertTalkJoinUser(user.userid, user.chatType, reqJoinUsers.threadId));
					}
				}

				db.setTransactionSuccessful();
				db.endTransaction();

				Intent intent = new Intent(this, TalkActivity.class);
				intent.putExtra("users", resJoinUsers.users);
				intent.putExtra("threadId", reqJoinUsers.threadId);
				startActivity(intent);
			}
			else{
				// A null or empty member list shows a popup and opens no chat.
				Utils.showPopupMsgWithAction(this, -1, R.string.user_info_title, R.string.user_info_err_msg, R.color.color_1, null).show();
			}
		}
	}

	/**
	 * Non-null only while a full-screen view is shown; inCustomView and both custom-view callbacks
	 * test it.
	 */
	private View mCustomView;
	private webViewChrome_so mWebChromeClient;
	
	public boolean inCustomView() {
		return (mCustomView != null);
	}
	
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	// webChromeClient
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	class webViewChrome_so extends WebChromeClient {
		Activity mActivity;
		private FullscreenHolder mfullscreenContainer;
		private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		public webViewChrome_so(Activity activity) {
			mActivity = activity;
		}
		
		/**
		 * Black full-screen frame that consumes every touch, so the hidden WebView behind it gets
		 * none.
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

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.e("SmartPortal", "onShowCustomView");
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				Log.e("SmartPortal", "TalkWebActivity, onCustomViewHidden");
				return;
			}

			mCustomView = view;
			webView.setVisibility(View.GONE);
			FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
			mfullscreenContainer = new FullscreenHolder(mActivity);
			mfullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
			decorView.addView(mfullscreenContainer, COVER_SCREEN_PARAMS);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			decorView.setVisibility(View.VISIBLE);
			customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			Log.e("SmartPortal", "TalkWebActivity, onHideCustomView");
			// With nothing shown this returns at once, so repeated calls from onStop or the
			// WebView do nothing.
			if (mCustomView == null)
				return;

			FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
			decorView.removeView(mfullscreenContainer);

			webView.setVisibility(View.VISIBLE);
			mfullscreenContainer = null;
			mCustomView = null;
			customViewCallback.onCustomViewHidden();

			// Orientation is always set back to portrait, whatever it was before the video.
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		@Override
		public void onShowCustomView(View view, int requestedOrientation, final CustomViewCallback callback) {
			Log.e("SmartPortal", "TalkWebActivity, onShowCustomView");
			// requestedOrientation is not used; the two-argument form always picks landscape.
			onShowCustomView(view, callback);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			WebPageActivity.askGeolocation(TalkWebActivity.this, origin, callback);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The result is confirmed before super runs, so the page's alert call is answered
			// right away.
			result.confirm();
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Log.e("SmartPortal", "TalkWebActivity, webChromeClient, onCreateWindow");
			
			// The popup WebView gets JavaScript and this same chrome client, so its own popups
			// take this path again. It gets no WebViewClient and is not placed in any layout here;
			// the transport message hands it back to the WebView.
			WebView newWebView = new WebView(TalkWebActivity.this);
			WebSettings webSettings = newWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			
			return true;
		}
		
		// file chooser callbacks called by older WebViews
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			Log.e("SmartPortal", "TalkWebActivity, openFileChooser");
			
			mUploadMessage = uploadMsg;
			 
			try{    
				// Both capture targets live in a fixed folder under public Pictures, created if
				// missing. The names use the current millisecond, and the IMG_ and MOV_ prefixes
				// keep them apart.
				File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AndroidExampleFolder");
				if(!imageStorageDir.exists())
				{
					imageStorageDir.mkdirs();
				}
				File file = new File( imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg" );
				mCapturedImageURI = Uri.fromFile(file);

				file = new File( imageStorageDir + File.separator + "MOV_" + String.valueOf(System.currentTimeMillis()) + ".mp4" );
				mCapturedVideoURI = Uri.fromFile(file);

				final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

				final Intent videoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
				videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedVideoURI);

				// The main list is ACTION_GET_CONTENT for any type, with camera and video capture
				// added as extra entries. The reply returns to onActivityResult under
				// REQ_FILECHOOSER.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(TalkWebActivity.CHOOSE_TYPE);
				Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent, videoIntent});
				startActivityForResult(chooserIntent, REQ_FILECHOOSER);
			}
			catch (Exception e){    
				Toast.makeText(getBaseContext(), "Exception:"+e,Toast.LENGTH_LONG).show();    
			}               
		}   
		
		/**
		 * Older WebView versions call one of these three forms; all lead to the two-argument form,
		 * which does not read acceptType.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			Log.e("SmartPortal", "TalkWebActivity, openfileChooser<3.0");
			openFileChooser( uploadMsg, "" );
		}
		  
		public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		{
			Log.e("SmartPortal", "TalkWebActivity, openfileChooser otherversion");
			openFileChooser(uploadMsg, acceptType);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
			return true;
		}

		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.d("SmartPortal", "TalkWebActivity, Show console messages, Used for debugging: " + message);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// Below 100 only the bar's value moves; at 100 the bar hides until the next page start
			// shows it again.
			if (newProgress < 100) {
				progressBar.setProgress(newProgress);
			} 
			else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
  
	@Override
	protected void onStop() {
		super.onStop();

		// Leaves full-screen mode when the activity stops, so the holder is not left on the decor
		// view.
		if (inCustomView()) {
			hideCustomView();
		}
	}
  
	private String httpInputCheck(String search) {
		if (search.isEmpty()) return null;     
		if (search.indexOf("http://") == 0) {
			if (search.equalsIgnoreCase("http://")) {
			}
			return search;
		}
		return "http://" + search;
	}
      
	/**
	 * Hands a URL to another app as a browsable VIEW intent tagged with this app's id. Any
	 * failure, including no app to handle it, is printed and swallowed.
	 */
	public void loadkakao(String strURL) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, Back goes back a page and returns false. Without history it finishes the
		// activity. Other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
				return false;
			} 
			else {
				finish(); 
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	protected void onNewIntent(Intent intent) {
		
		Log.d("SmartPortal", "TalkWebActivity, onNewIntent");
		
		if(Constant.phoneNumber == null) Constant.phoneNumber = Utils.getPhoneNumber(this);

		// Both branches go through loadUrl, so relative paths are also resolved here against the
		// phone-number host.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) { 
			Uri tmpUri = intent.getData();
			String strUrl = tmpUri.toString();

			loadUrl(strUrl);
		}
		else {
			String urlStr = intent.getStringExtra("url");
			loadUrl(urlStr);
		}

	}
    
	/**
	 * Reads the MediaStore DATA column of the first row for the given content URI; the query must
	 * return a cursor with at least one row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.main, menu); 
		return true; 
	}
	 
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		 
		int id = item.getItemId();

		// Menu actions: refresh reloads the current page, exit finishes the activity, and settings
		// opens SettingActivity.
		switch(id) {
		case R.id.action_refresh:
			webView.reload();
			return true; 

		case R.id.action_exit:
			finish();
			return true;

		case R.id.action_settings:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	} 
	 
	 @Override 
	 public void onConfigurationChanged(Configuration newConfig) { 
		 super.onConfigurationChanged(newConfig); 
	 }

	 @Override
	 public void invoke(String origin, boolean allow, boolean retain) {
	 }
	 

	 /**
	  * Methods that pages call through window.Android. Each method here that returns a Uri always
	  * returns null.
	  */
	 public class JavascriptInterfaceProc {
		 String sotongPkg = "so1.sp.smartportal13";
		 
		 @JavascriptInterface
		 public void openDlg(final String title, final String message) {
			 runOnUiThread(new Runnable() { // bridge calls come on the WebView's own thread
				 @Override
				 public void run() {
					 // The dialog is owned by mContext, the last resumed activity. It cannot be
					 // cancelled, and OK only closes it.
					 AlertDialog.Builder alert = new AlertDialog.Builder(mContext);  
					 alert.setTitle(title)  
					 .setIcon(R.mipmap.ic_launcher)  
					 .setMessage(message)  
					 .setCancelable(false)  
					 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
						 public void onClick(DialogInterface dialog, int whichButton) {  
							 dialog.cancel();  
						 }  
					 });  
					 AlertDialog dialog = alert.create();  
					 dialog.show();
				 }
			 });
		 }
		 
		 @JavascriptInterface
		 public Uri open(String command, String contentType) {
			 // The upload helper works with this WebView; results for its request codes return
			 // through onActivityResult to the same helper.
			 WebViewImageUploadHelper uploadHelper = WebViewImageUploadHelper.getInstance(mContext, webView);
			 uploadHelper.open(command, contentType);

			 return null;
		 }
		 
		 @JavascriptInterface
		 public Uri copyToClipboardText(String value) {
			 Utils.copyToClipboardText(mContext, value);
			 return null;
		 }

		 @JavascriptInterface
		 public Uri executeApp(String packageName, String className, String key,  String value) {
			 // The class name is packageName plus "." plus className. Example: "com.a.b" and
			 // "Main" give "com.a.b.Main". One string extra is added under the given key.
			 ComponentName compName = new ComponentName(packageName, packageName + "." + className);
			 Intent intent = new Intent(Intent.ACTION_MAIN);
			 intent.addCategory(Intent.CATEGORY_LAUNCHER);
			 intent.putExtra(key, value);
			 intent.setComponent(compName);
			 // only an app's launcher entry: the page starts no other component, of this app or another
			 for (ResolveInfo r : getPackageManager().queryIntentActivities(new Intent(intent).setComponent(null).setPackage(packageName), 0))
				 if (r.activityInfo.name.equals(compName.getClassName())) { startActivity(intent); break; }
			 return null;
		 }
		 
		 @JavascriptInterface
		 public void reqTalk(String siteID) {
				// Starts the receiver lookup whose reply onSubmit handles, with the signed-in
				// userid as sender.
				Client.ReqGetReceiverID reqData = new Client.ReqGetReceiverID();
				reqData.sender = AbSetting.getString(TalkWebActivity.this, "userid");
				reqData.siteID = siteID;
				startSubmit(reqData);
		 }
		 
		 @JavascriptInterface
		 public void executeApp(String packageName) {
			 // Launches the package if installed; otherwise opens its store page.
			 if(Utils.isInstalledPkg(TalkWebActivity.this, packageName)){
				 Utils.runAppFromPkg(TalkWebActivity.this, packageName, null);
			 }
			 else{
				 Utils.viewMarket(TalkWebActivity.this, packageName);
			 }
		 }
		 
		 
		 @JavascriptInterface
		 public void runGooglePlayStoreSettings() {
			 Utils.runGooglePlayStoreSettings(mContext);
		 }
		 
		 @JavascriptInterface
		 public void showChattingList() {
			 Intent intent = new Intent(TalkWebActivity.this, TalkActivity.class);
			 // Opens TalkActivity with threadId -2 and no users extra.
			 intent.putExtra("threadId", -2);
			 startActivity(intent);
		 }
		 
		 @JavascriptInterface
		 public void showSavingAd(String target) {
			 
			 // Only the "adsync" target does anything; other values are ignored.
			 if(target.equals("adsync")) {
				 BrabelorSession.showAdsyncList(TalkWebActivity.this, getString(R.string.app_name));
			 }
		 }
		 
		 @JavascriptInterface
		 public void showWrite(String info){
			 // The page's info string is passed on as is; the reply is handled by the
			 // REQ_WRITE_BOARD branch of onActivityResult.
			 Intent intent = new Intent(TalkWebActivity.this, WriteBoardActivity.class);
			 intent.putExtra("info", info);
			 startActivityForResult(intent, REQ_WRITE_BOARD);
		 }

		 @JavascriptInterface
		 public void finishView() {
			 finish();
		 }
	 }
 }
