// Stand-in for the ad SDK (brabelor/AdSync) session, which the tree lacks. No ad service is rebuilt:
// the targeting values are kept, and the offer wall says that no offers are available.
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;

public class BrabelorSession {
    static String userId, gender;
    static int age;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setGender(String g) {
        gender = g;
    }

    public static void setAge(int a) {
        age = a;
    }

    /** Called from a page's JS bridge thread, so the dialog is shown on the UI thread. */
    public static void showAdsyncList(final Activity activity, final String title) {
        LogUtil.d("showAdsyncList user:" + userId + ", gender:" + gender + ", age:" + age);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("No offers are available.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }
}
