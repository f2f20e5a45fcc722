/*
 * Handles broadcasts whose data URI names a package. It reads the package name and loads the
 * PackageList preferences that Utils' "packadd" action writes. When the name is on that list, it
 * keeps the context and its PackageManager in fields. Intents without data are ignored.
 */
package com.brabelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brabelor.lib.LogUtil;

import java.util.ArrayList;

public class IntentReceiver extends BroadcastReceiver {
	
	Context mContext;
	PackageManager mPm;
	
	String packageName;
	
	SharedPreferences prefs;
	ArrayList<String> packageList = new ArrayList<String>();
	

	public void onReceive(Context context, Intent intent) 	{
		LogUtil.d("IntentReceiver>> PACKAGE_OBSERVER_Intent action = " + intent.getAction());
		LogUtil.d("IntentReceiver>> PACKAGE_OBSERVER_Intent data = " + intent.getData());
		
		Uri uri = intent.getData();
		if(uri != null) {
				
			LogUtil.d("IntentReceiver>> Uri: " + uri.toString());
			
			// "package:com.example.app" gives "com.example.app".
			packageName = uri.getSchemeSpecificPart();
			LogUtil.d("IntentReceiver>> packageName: " + packageName);
			
			prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
			
			int PL_size = prefs.getInt("PL_size", 0);
			
			// Uses the same PL_size/PN_i layout that Utils writes.
			for(int i=0; i<PL_size; i++) {
				packageList.add(prefs.getString("PN_" + i, null));
			}
			
			LogUtil.d("IntentReceiver>> PackageList: " + packageList.toString());
			
			if(packageList.contains(packageName)) {
				
				mContext = context;
				mPm = mContext.getPackageManager();
				
			}
		}
		
	}


}
