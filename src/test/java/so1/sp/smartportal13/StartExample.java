/*
 * Runs the app end to end under Robolectric, playing the device's part. It starts a PortalServer
 * on a free port, points Link and Constant at it, sets the phone's line number and grants each
 * permission the package requests. Starting from the launcher intent, it builds each activity,
 * prints and saves it, then watches for the next activity the app starts inside its own package
 * and answers permission prompts along the way. The walk ends when no such start appears within 15
 * seconds, or when a dialog is left showing; that dialog is printed and saved as the last screen.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import portalstub.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): plays the host's part only. It starts the portal stand-in, applies the
 * setting, gives the phone a line number (-Dline=..., a member's by default), launches the launcher
 * activity from the manifest, grants the permissions the app asks for, runs the looper and prints each
 * screen it reaches, saving a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Running count of saved images. It prefixes each file name so the PNGs sort in the order the
     * screens were reached.
     */
    int shot;

    @Test
    public void start() throws Exception {
        // Port 0 lets the server choose a free port; portal.port() reads the chosen one back for
        // Constant.url.
        PortalServer portal = PortalServer.start(0);
        Link.scheme = "http://";
        Link.com = portal.com();
        Constant.url = "http://" + PortalServer.DOMAIN + ":" + portal.port();
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dline the number defaults to "01000000001".
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(System.getProperty("line", "01000000001"));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants everything the manifest requests up front; runtime permission requests are still
        // answered inside the loop below.
        shadowOf(app).grantPermissions(info.requestedPermissions);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            // The class is loaded by the name in the intent's component, and asSubclass throws
            // ClassCastException if that class is not an Activity.
            Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            show(a);
            // Cleared so that the inner loop only leaves once it sees a fresh start from this
            // activity.
            next = null;
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.PermissionsRequest answered = null;
            long end = System.currentTimeMillis() + 15000;
            while (next == null && System.currentTimeMillis() < end) {
                // The condition is already true; the call is here to run the looper between
                // checks, as the class comment describes.
                PortalTest.waitFor("the looper", () -> true);
                ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
                // getLastRequestedPermission keeps returning the same request, so comparing it
                // with `answered` grants each request only once.
                if (p != null && p != answered) { // the host grants what the app asked for
                    // Starts recorded before the grant are dropped, so an activity launched before
                    // permissions were given is not taken as the next screen.
                    sa.clearNextStartedActivities();
                    int[] granted = new int[p.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
                    answered = p;
                }
                Intent started = sa.getNextStartedActivity();
                // Only starts inside the app's own package count. A start aimed at another package
                // is ignored, and the loop keeps waiting.
                if (started != null && started.getComponent() != null
                        && started.getComponent().getPackageName().equals(app.getPackageName())) next = started;
                Dialog d = ShadowDialog.getLatestDialog();
                // A showing dialog with no next activity ends the walk. The break leaves `next`
                // null, so the outer loop stops as well.
                if (next == null && d != null && d.isShowing()) {
                    System.out.println("  dialog: " + PortalTest.texts(d.getWindow().getDecorView()));
                    save(d.getWindow().getDecorView(), a.getClass().getSimpleName() + "-dialog");
                    break;
                }
                // A short pause lets background work, such as replies from the server, arrive
                // between passes.
                Thread.sleep(50);
            }
        }
        portal.stop();
    }

    /**
     * Prints the activity's class, its title, the URL last loaded by the first WebView found, and
     * the visible texts, then saves an image.
     */
    void show(Activity a) throws Exception {
        PortalTest.waitFor("the looper", () -> true);
        System.out.println("screen: " + a.getClass().getName() + "  title: " + a.getTitle());
        View root = a.getWindow().getDecorView();
        WebView web = find(root, WebView.class);
        if (web != null) System.out.println("  url loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("  texts: " + PortalTest.texts(root));
        save(root, a.getClass().getSimpleName());
    }

    void save(View v, String name) throws Exception {
        // Width 0 means the view was never laid out, as with a dialog's decor view. It gets a
        // fixed 480x800 layout so createBitmap receives a nonzero size.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
        }
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        // The pre-increment numbers files from 1.
        File f = new File("target/screens/" + (++shot) + "-" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + f);
    }

    /**
     * Depth-first search that also checks v itself. It returns the first match in child order, or
     * null when none is found.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
