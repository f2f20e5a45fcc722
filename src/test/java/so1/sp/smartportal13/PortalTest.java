package so1.sp.smartportal13;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portalstub.PortalServer;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the portal: starts the stand-in on a free loopback port and points
 * the app at it through the setting (Link.scheme, Link.com, Constant.url).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    /** The stand-in's members (stubs/portal/src/main/resources/portalstub/members.txt). */
    public static final String ALICE = "sp0000000001", BOB = "sp0000000002", CAROL = "sp0000000003",
            ERIN = "sp0000000005";
    protected PortalServer portal;
    protected Context context;

    @Before
    public void startPortal() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = PortalServer.start(0);
        Link.scheme = "http://";
        Link.com = portal.com();
        Constant.url = "http://" + PortalServer.DOMAIN + ":" + portal.port();
    }

    @After
    public void stopPortal() {
        if (portal != null) portal.stop();
    }

    /** Signs in as a member of the stand-in, storing what IntroActivity stores for a member. */
    protected void signIn(String phone, String userid, String siteID, String name) {
        Constant.phoneNumber = phone;
        com.quariren.lib.AbSetting.putString(context, "userid", userid);
        com.quariren.lib.AbSetting.putString(context, "username", name);
        com.quariren.lib.AbSetting.putString(context, "id", siteID);
        com.quariren.lib.AbSetting.putInt(context, "push", 1);
        AbSetting.setId(context, siteID);
        Constant.doPushNotify = true;
    }

    protected void signInAsAlice() {
        signIn("01000000001", ALICE, "alice", "Alice Han");
    }

    /** A provider of a test's own, answering queries only. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a board-write screen's save with no network: it says so and stays open. */
    protected void saveOffline(Activity w) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        w.findViewById(R.id.btn_save).performClick();
        waitFor("the offline notice", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(w.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
    }

    protected static Intent waitForStarted(Activity from) {
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts what the package manager resolves an outside intent (a link, a tag) to, as the system does; it must be cls. */
    protected <T extends Activity> T startResolved(Class<T> cls, Intent i) {
        ResolveInfo r = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(cls.getName(), r == null ? null : r.activityInfo.name);
        return Robolectric.buildActivity(cls, i.setClassName(context, r.activityInfo.name)).setup().get();
    }

    /** A member row as the app stores it, marked installed. */
    protected static TalkDatabaseHelper.User user(String userid, String name, String nick, String siteid, String phone, int type) {
        TalkDatabaseHelper.User u = new TalkDatabaseHelper.User();
        u.userid = userid;
        u.name = name;
        u.nickname = nick;
        u.siteid = siteid;
        u.phone = phone;
        u.type = type;
        u.installed = 1;
        return u;
    }

    /** A link tapped in a browser. */
    protected static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The shown texts of a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
