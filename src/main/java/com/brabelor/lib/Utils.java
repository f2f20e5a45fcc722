/*
 * Runs commands that a web page sends as strings of the form "app_cmd>key=value&key=value".
 * isAppCommand must run first: it fills mParams, which doAlert then reads, switching on the
 * "action" value. Results go back to the page by loading "javascript:" URLs into the WebView. The
 * context and WebView are static, so every instance shares the ones from the latest constructor
 * call. The "packadd" action writes the PackageList preferences that IntentReceiver reads.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.http.api.BaseResult;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Utils {
	
	/**
	 * Marker that isAppCommand strips before splitting the rest into parameters.
	 */
	public static final String CMD_PREFIX = "app_cmd>";
	@SuppressWarnings("unused")
	private PackageManager pm;
	private static Context context;
	
	private static WebView mWebView;
	private static String advertising_id;
	private static AdvertisingIdClient.AdInfo adInfo;
	
	
	public Utils(Context context, PackageManager pm, WebView webView) {
		this.context = context;
		this.pm = pm;
		mWebView = webView;
	}

	/**
	 * Example: "app_cmd>action=toast&text=hi" becomes {action=toast, text=hi}. A piece with no
	 * value, such as "key" or "key=", is dropped. In "a=b=c", only "b" is kept as the value. A
	 * repeated key keeps its last value. Any prefixed string returns true, even with no pairs.
	 */
	public boolean isAppCommand(String cmd) {
		if (cmd.startsWith(CMD_PREFIX)) {
			cmd = cmd.substring(CMD_PREFIX.length());
		} else {
			return false;
		}

		// Each command carries all its parameters; none is kept from an earlier one.
		mParams.clear();
		// split takes a regular expression, so the separators are escaped.
		String[] params = cmd.split("\\&");

		for (int idx = 0; idx < params.length; ++idx) {
			String[] pair = params[idx].split("\\=");
			if (pair.length >= 2) {
				mParams.put(pair[0], pair[1]);
			}
		}
		
		return true;
	}

	public Hashtable<String, String> getParam() {
		return mParams;
	}

	/**
	 * Filled by isAppCommand and read by doAlert, getParam and the action cases.
	 */
	public Hashtable<String, String> mParams = new Hashtable<String, String>();

	
	/**
	 * Reports the result to the page's confirm_coupon function as a literal true or false.
	 */
	public void InstalledAppCheck(String packageName){
		boolean installed = isInstalledPackage(packageName);
		
		LogUtil.d("javascript:confirm_coupon("+ installed +");");
		mWebView.loadUrl("javascript:confirm_coupon("+ installed +");");
	}
	
	
	
	/**
	 * Scans linearly for an exact name match. The GET_UNINSTALLED_PACKAGES flag also lists
	 * packages that were removed but kept their data. It uses the pm field from the constructor,
	 * unlike isPackageInstalled.
	 */
	private boolean isInstalledPackage(String name) {
		LogUtil.d("isInstalledPackage");
		boolean installed = false;
		List<PackageInfo> appinfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); 
		LogUtil.i("appinfo: " + appinfo);
		
		int cnt = 0;
		while(cnt < appinfo.size()) {
				if( appinfo.get(cnt).packageName.equals(name)) {
					installed = true;
					break;
				} 
			cnt++; 
		}
		return installed;
	}
	
	
	/**
	 * A null or empty input gives "". The decoded bytes become a String in the platform default
	 * charset.
	 */
	public String base64toString(String encodeURL){
		String redirectURL = "";
		byte[] byteUrl  = null;
		if(encodeURL != null && encodeURL.length() >= 1){
			byteUrl = Base64.decode(encodeURL.getBytes(), Base64.DEFAULT);
			redirectURL = new String(byteUrl);
		}
		
		return redirectURL;
	}
	
	
	/**
	 * A missing "action" returns at once, and an unknown action does nothing.
	 */
	public void doAlert() {
		String action = mParams.get("action");
		
		LogUtil.e("action=["+action+"]");
		
		if(action == null) {
			return;
		}

		switch(action) {
			// Requires the shared context to be an Activity, or the cast fails.
			case "close":
				((Activity) context).finish();
				break;
				
			case "advertising_id":
				
				// The empty default means nothing is sent to the page until an ID has been stored.
				String adid = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("pref_key_adver_id", "");

				LogUtil.d("case adid = "+adid);
				
				if(adid.length()>0){
					mWebView.loadUrl("javascript:setAdvertisingID('"+adid+"');");
				}
				
				
				break;
			
			case "clipboard":
		        // On releases before API 11 this action does nothing.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	
		        	try {
	                    String text = URLDecoder.decode( mParams.get("text"), "utf8");
	                    
	                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	                    ClipData clip = ClipData.newPlainText("text", text);
	                    clipboard.setPrimaryClip(clip);
	                    
	                    showToast("클립보드에 복사되었습니다.");
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                } 
		            
		        }
		        
				
				break;
				
			case "browse":
				
				// The "url" parameter arrives Base64-encoded.
				String toUrl = base64toString(mParams.get("url"));
				
				Log.d("Utils","toUrl = "+toUrl);
				Uri uriBrowser = Uri.parse(toUrl);
				Intent browser = new Intent(Intent.ACTION_VIEW, uriBrowser);
				
				try{
					context.startActivity(browser);
				}catch(Exception e){
					// A failed launch is ignored, except for this one scheme prefix, which shows a
					// notice dialog.
					if (toUrl.startsWith("tstore:")) {
						AlertDialog.Builder error = new AlertDialog.Builder( context);
						error.setTitle("알림")
							.setMessage("티스토어가 설치되어 있지 않습니다.\n티스토어 설치 후 다시 하십시오")
							.setPositiveButton(android.R.string.ok, null)
							.setCancelable(false);
						
						error.create();
						error.show();
					}
				}
				
				
				break;
			case "device_id":
				String deviceID = getDeviceId(context.getApplicationContext());
				LogUtil.d("device_id: "+ String.format("origin => %s", deviceID));
				try {
					
					// The ID is encrypted with AES_Util, then URL-encoded so it can sit inside the
					// single-quoted JavaScript string. Any failure is only printed.
					String encryptedID = URLEncoder.encode(AES_Util.encrypt(deviceID), "UTF-8");
					LogUtil.e("device_id=["+encryptedID+"]");
					
					mWebView.loadUrl("javascript:setDeviceID('"+encryptedID+"');");
						
				}catch(Exception e){
						e.printStackTrace();
				}
				
				break;
				
			case "popopen":
				
				String pno = mParams.get("pno");
				LogUtil.d("doAlert>> popopen.pno: " + pno);
				
				SharedPreferences pref_PopupData = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);

				LogUtil.d("doAlert>> PopupData.PopupNo: " + pref_PopupData.getString("PopupNo", null));
				
				SharedPreferences.Editor edit_PopupData = pref_PopupData.edit();
				// Editor.clear() is applied before the puts at commit time, so PopupData ends up
				// holding only PopupNo.
				edit_PopupData.clear();
				edit_PopupData.remove("PopupNo");
				
				edit_PopupData.putString("PopupNo", pno);
				
				edit_PopupData.commit();
				
				
				break;
			case "packadd":
				// The list is stored as PL_size plus PN_0..PN_{n-1}. With PL_size 2, the new name
				// becomes PN_2 and PL_size becomes 3. Duplicates are not filtered.
				String package_name = mParams.get("package_name");
				
				SharedPreferences pref_PackageList = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
				ArrayList<String> pack_list = new ArrayList<String>();
				int PL_size = pref_PackageList.getInt("PL_size", 0);
				
				for(int i=0; i<PL_size; i++) {
					pack_list.add(pref_PackageList.getString("PN_" + i, null));
				}
				
				LogUtil.d("doAlert>> PackageList: " + pack_list.toString());
				pack_list.add(package_name);
				LogUtil.d("doAlert>> PackageList + package_name: " + pack_list.toString());
				
				SharedPreferences.Editor edit_PackageList = pref_PackageList.edit();
				edit_PackageList.clear();
				
				edit_PackageList.putInt("PL_size", pack_list.size());
				for(int i=0; i<pack_list.size(); i++) {
					edit_PackageList.remove("PN_" + i);
					edit_PackageList.putString("PN_" + i, pack_list.get(i));
				}
				edit_PackageList.commit();
				
				break;
			case "toast":
				try{
					String text = URLDecoder.decode( mParams.get("text"), "utf8");
					showToast(text);
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				
				break;
			case "installed":
				String appCouponPackageName = mParams.get("package_name");
				
				InstalledAppCheck(appCouponPackageName);
				break;
				
			case "market":
				
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				String url = base64toString(mParams.get("url"));
				LogUtil.d("WebCommand " + String.format("market=> %s", url));
				
				if(url.startsWith("market://")) {
					marketIntent.setData(Uri.parse(url));
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(marketIntent);
				}
				
				break;
			case "intent":
				String intent_package_name = mParams.get("package_name");

				// If the package is installed but has no launch intent, nothing happens. If it is
				// missing, its store details page opens instead.
				if(isPackageInstalled(intent_package_name)){
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(intent_package_name);
					if (intent != null)
						context.startActivity(intent);
				}else{
					goMarket(intent_package_name);
				}

				break;
			case "set_ad":
				
				// Kept for getAdNo; it can be overwritten by setAdNo.
				mAdNo = mParams.get("ad_no");
				break;
				
		}
		
		
	}
	
	/**
	 * getPackageInfo signals absence by throwing NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packageName) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	private void goMarket(String packageName){
		String url = "market://details?id=" + packageName;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(i);
	}
	
	private String mAdNo;
	
	public String getAdNo() {
		return mAdNo;
	}

	public void setAdNo(String adNo) {
		mAdNo = adNo;
	}
	
	
	public void showToast(String message) {
		
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * From API 23 the MAC is read from wlan0, falling back to eth0. Either way it may be "". Older
	 * releases ask WifiManager.
	 */
	public static String getDeviceId(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	String deviceId = getMACAddress("wlan0");
	    	if(deviceId.isEmpty())
	    		deviceId = getMACAddress("eth0");

	        return deviceId;
	    } else {
	        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        
	        return wm.getConnectionInfo().getMacAddress();
	    }
	}
	
	/**
	 * A null name matches the first interface. Each byte is formatted as two unsigned hex digits:
	 * byte -85 gives "AB". Six bytes give "AA:BB:CC:DD:EE:FF" once the trailing colon is removed.
	 * No match, no hardware address or any exception gives "".
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return ""; 

	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);

	            return buf.toString();
	        }
	    } catch (Exception ex) { }
	    return "";
	}
	
    /**
     * Shown only when LogUtil reports debug. A positive resultOpen shows the server message;
     * otherwise a fixed contact text is shown with the code.
     */
    public static void showErrorToast(Context context, BaseResult result) {
        if (LogUtil.isDebug()) {
		Toast.makeText(
				context,
				result.getResultOpen() > 0 ? "[" + result.getResultCode()
						+ "] " + result.getResultMesg()
						: "[" + result.getResultCode()
								+ "] 궁금한 사항이 있으면 dev@support.example로 문의바랍니다.",
				Toast.LENGTH_SHORT).show();
        }
    }
	
}
