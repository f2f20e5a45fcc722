package com.brabelor.lib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The page commands (app_cmd>...) that Utils runs for the ad pages. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void intentCommandForAnInstalledAppWithoutALauncherStartsNothing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.service";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(a.getPackageManager()).installPackage(p);

        Utils u = new Utils(a, a.getPackageManager(), new WebView(a));
        assertTrue(u.isAppCommand("app_cmd>action=intent&package_name=com.example.service"));
        u.doAlert();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
