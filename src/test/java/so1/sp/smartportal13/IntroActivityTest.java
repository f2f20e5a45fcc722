/*
 * Drives IntroActivity under Robolectric against the portal server that PortalTest starts on
 * loopback before each test. The start helper sets the SIM line number and grants the permissions.
 * It then builds the activity, waits for its permission request and answers it as fully granted.
 * Tests then wait for the MainActivity intent or for the no-network popup. The cases cover a
 * listed member, an unknown phone, a refused phone-state permission, an auth broadcast sent by
 * another package and an unreachable server.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: IntroActivity's version check, permissions, phone number and ReqAuth. */
public class IntroActivityTest extends PortalTest {

    IntroActivity start(String line) {
        // The line number set here is the phone that the start reads to ask the portal about
        // membership; the member test passes it with dashes and still reaches Alice.
        shadowOf((TelephonyManager) context.getSystemService(TelephonyManager.class)).setLine1Number(line);
        // Granting the permissions up front lets the phone number be read once the request is
        // answered.
        shadowOf(RuntimeEnvironment_application()).grantPermissions(IntroActivity.PERMISSIONS);
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // the version check fails offline and asks for the permissions; the host answers
        waitFor("the permission request", () -> shadowOf(a).getLastRequestedPermission() != null);
        // Drops whatever the activity started before the answer, so that a later waitForStarted
        // sees only the activity started afterwards.
        shadowOf(a).clearNextStartedActivities();
        // One result per requested permission, in the order of IntroActivity.PERMISSIONS, all set
        // to granted.
        int[] granted = new int[IntroActivity.PERMISSIONS.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The request code is taken from the recorded request so the activity matches the answer
        // to the request it made.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                IntroActivity.PERMISSIONS, granted);
        return a;
    }

    /**
     * PortalTest sets context to RuntimeEnvironment.getApplication(), so this cast holds.
     */
    android.app.Application RuntimeEnvironment_application() {
        return (android.app.Application) context;
    }

    @Test
    public void memberReachesThePortalScreen() {
        IntroActivity a = start("010-0000-0001");
        Intent main = waitForStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // For a member the page host is the member's siteID, here alice, followed by portal.com().
        assertEquals("http://alice" + portal.com() + "/kor4908217451", main.getStringExtra("url"));
        assertEquals(1, main.getIntExtra("memberyn", 0));
        // These are the values IntroActivity stores from the portal's answer for a member.
        assertEquals("sp0000000001", com.quariren.lib.AbSetting.getString(context, "userid"));
        assertEquals("Alice Han", com.quariren.lib.AbSetting.getString(context, "username"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownPhoneGoesOnAsNonMember() {
        // This number is not among the server's members, so the start goes on without a sign-in.
        IntroActivity a = start("01000000009");
        Intent main = waitForStarted(a);
        assertEquals(0, main.getIntExtra("memberyn", -1));
        // With no siteID, the phone number itself takes the host's place in the URL and becomes
        // the stored userid.
        assertEquals("http://01000000009" + portal.com() + "/kor4908217451", main.getStringExtra("url"));
        assertEquals("01000000009", com.quariren.lib.AbSetting.getString(context, "userid"));
    }

    @Test
    public void phoneStateRefusedForGoodStillAsksThePortal() {
        shadowOf(RuntimeEnvironment_application()).grantPermissions(IntroActivity.PERMISSIONS);
        // Every permission is granted except the first one, which is the phone-state permission by
        // the array's order.
        shadowOf(RuntimeEnvironment_application()).denyPermissions(IntroActivity.PERMISSIONS[0]); // the phone state
        // The TelephonyManager shadow also refuses to read phone state, so no line number can be
        // obtained.
        shadowOf((TelephonyManager) context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor("the permission request", () -> shadowOf(a).getLastRequestedPermission() != null);
        shadowOf(a).clearNextStartedActivities();
        int[] results = new int[IntroActivity.PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Only index 0 is denied and the rest stay granted, matching the grants above.
        results[0] = PackageManager.PERMISSION_DENIED; // with "don't ask again": no rationale is asked for
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, IntroActivity.PERMISSIONS, results);
        // no line number to sign in with: the portal is asked and the start ends on its popup
        waitFor("the popup", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.no_network_state)));
    }

    @Test
    public void authBroadcastOfAnotherAppIsNotTaken() throws Exception {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The package is installed without the app's signature; a context created for it sends the
        // broadcast as that package.
        PackageInfo other = new PackageInfo(); // another installed app, without the app's signature
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(context.getPackageManager()).installPackage(other);
        // The extra carries a member answer for Bob in the same shape as a real one, so only the
        // sender's identity separates it from an accepted answer.
        context.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(IntroActivity.ACTION_AUTH).putExtra("res", "{memberyn:1,smsmemberyn:0,temppass:'',"
                + "userid:'sp0000000002',name:'Bob',encrypt_userid:'x',siteID:'bob'}"));
        // The condition is already true, so waitFor just idles the main looper once and delivers
        // the queued broadcast.
        waitFor("the broadcast", () -> true);
        assertFalse(a.isFinishing());
        // No userid was stored, so the answer was not taken.
        assertEquals("", com.quariren.lib.AbSetting.getString(context, "userid"));
    }

    @Test
    public void failedAnswerShowsTheNoNetworkPopup() {
        // The server is stopped before the start, so the portal request fails.
        portal.stop();
        IntroActivity a = start("01000000001");
        waitFor("the popup", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.no_network_state)));
        // The start ends on the popup without starting MainActivity.
        assertNull(shadowOf(a).peekNextStartedActivity());
        // Tapping the popup's OK button ends the start by finishing the activity.
        d.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
    }
}
