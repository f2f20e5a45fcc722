package so1.sp.smartportal13;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


import so1.sp.smartportal13.event.EventService;
import so1.sp.smartportal13.event.GpsService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi and GPS events: WifiStateReceiver / GpsService → EventService → PopupOnLockedActivity → MainActivity. */
public class EventTest extends PortalTest {

    Application app() {
        return (Application) context;
    }

    /** Runs the EventService the receiver or GpsService started, as Android would, and returns the popup it starts. */
    Intent runEventService() {
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(EventService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EventService.class, service).create().startCommand(0, 1);
        waitFor("the event popup", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(PopupOnLockedActivity.class.getName(), popup.getComponent().getClassName());
        return popup;
    }

    /** Shows the popup and taps OK: returns the portal screen's intent. */
    Intent okOn(Intent popup, String... shown) {
        PopupOnLockedActivity a = Robolectric.buildActivity(PopupOnLockedActivity.class, popup).setup().get();
        String text = texts(a.getWindow().getDecorView()).toString();
        for (String s : shown) assertTrue(text, text.contains(s));
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    static String nbsp(String s) {
        return s.replace(' ', '\u00A0');
    }

    void wifiConnected() {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiConnectShowsTheEventOnceWithinItsDelay() {
        signInAsAlice();
        com.quariren.lib.AbSetting.putInt(context, "event_wifi_set", 1);
        // the receiver runs in a fresh process: the phone number comes from the SIM
        Constant.phoneNumber = null;
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("010-0000-0001");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        wifiConnected();
        Intent popup = runEventService();
        Intent main = okOn(popup, nbsp(context.getString(R.string.event_wifi_msg, "Alice's Cafe")),
                "Coffee stamps count double today");
        assertEquals("http://01000000001" + portal.com() + "/event/cafe.php", main.getStringExtra("url"));

        // within the event's 3600 s delay the same access point starts nothing
        wifiConnected();
        assertNull(shadowOf(app()).getNextStartedService());
        // another access point (no event there) is still checked
        shadowOf(info).setBSSID("66:77:88:99:aa:bb");
        wifiConnected();
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void wifiConnectWithoutAnAccessPointAddressChecksNothing() {
        signInAsAlice();
        com.quariren.lib.AbSetting.putInt(context, "event_wifi_set", 1);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiConnected();
        Intent service = shadowOf(app()).getNextStartedService();
        assertNull(service.getStringExtra("macAddr"));
        Robolectric.buildService(EventService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void gpsSwitchedOnShowsTheGpsEventWithThePosition() {
        signInAsAlice();
        com.quariren.lib.AbSetting.putInt(context, "event_wifi_set", 1);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        // GPS is off: the service tells EventService so
        assertEquals(EventService.CMD_DISCONNECTED, shadowOf(app()).getNextStartedService().getIntExtra("cmd", 0));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent popup = runEventService();
        assertTrue(popup.getBooleanExtra("gps", false));
        Intent main = okOn(popup, nbsp(context.getString(R.string.event_wifi_msg, "Town Market")), "Open until 9 pm");
        assertEquals("http://01000000001" + portal.com() + "/event/market.php?lat=37.5&lon=127.25",
                main.getStringExtra("url"));

        // a GPS popup with a path on the portal opens it on Constant.url
        Utils.showPopupMsgOnLocked(context, "x", "/member/list_wifi_event.php?lat=1.0&lon=2.0");
        main = okOn(shadowOf(app()).getNextStartedActivity());
        assertEquals(Constant.url + "/member/list_wifi_event.php?lat=1.0&lon=2.0", main.getStringExtra("url"));
    }

    @Test
    public void stoppedGpsServiceNoLongerListens() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(GpsService.class).create().startCommand(0, 1).destroy();
        // GPS switched off after the service stopped reaches no one
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
