/*
 * Watches location providers and, when the GPS provider is switched on, starts EventService with
 * the GPS marker as its address and the current coordinates. onProviderEnabled applies the user's
 * event settings and posts a GET_LOCATION message one second later. The handler takes the most
 * accurate last known fix. If no fix exists, it sets wasStarted so that the next onLocationChanged
 * starts the event. startEvent skips the start while the last GPS history row is younger than its
 * delay, and switching GPS off sends a disconnect to EventService.
 */
package so1.sp.smartportal13.event;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.Utils;

public class GpsService extends Service implements LocationListener {
    /**
     * Message code handled by handler; the message's obj holds the start time in seconds.
     */
    final static int GET_LOCATION = 1;


    LocationManager locationMng;
    /**
     * Used as the address for GPS events in intents, in the history table and in EventService's
     * checks.
     */
    public static String GPS = "GPS";
    double lat, lon;
    /**
     * Set when a start was requested but no location was known; onLocationChanged consumes it
     * once.
     */
    boolean wasStarted;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10m
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1min

    /**
     * Created on the thread that creates the service, so GET_LOCATION is handled there one second
     * after onProviderEnabled posts it.
     */
    Handler    handler     = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_LOCATION) {
                // Test mode skips location and history and shows a fixed message with a fixed
                // relative link.
                if (Constant.isTestForSales) {
                    // 무조건 php 실행하게..
                    String text = "\"?\ufffd\ufffd\ub9c8\ud2b8?\ufffd\ufffd?\ufffd\ufffd \ufffd??\ufffd\ufffd?\ufffd\ufffd\"\n\ub8f0\ub81b?\ufffd\ufffd\ubca4\ud2b8 \ucc38\uc5ec?\ufffd\ufffd\ufffd?\n\n1?\ufffd\ufffd ?\ufffd\ufffd\ufffd? 100\ub9cc\uc6d0 (?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd)".replace(" ", "\u00A0");
                    String url = "/member/list_wifi_event.php" + "?lat=37.4827526&lon=126.8860659";
                Log.d("SmartPortal", "GpsService, url:"+url);
                 Utils.showPopupMsgOnLocked(GpsService.this, text, url);

                } else {
                    Location l = getLastKnownLocation();
                    // lat and lon start at 0 and change only through an update or a known fix, so
                    // both zero with no fix means nothing is known yet.
                    if (lat == 0 && lon == 0 && l == null) {
                        // no location yet: start the event on the next location update
                        wasStarted = true;

                    } else {
                        wasStarted = false;
                        // Without a last known fix, the coordinates from earlier updates are kept.
                        if (l != null) {
                            lat = l.getLatitude();
                            lon = l.getLongitude();
                        }

                        // The time captured when GPS was enabled is used, not the time at which
                        // the message runs.
                        startEvent((Long) msg.obj);
                    }
                }

            }
        }
    };

    /**
     * Among the enabled providers, returns the fix with the smallest accuracy radius; providers
     * without a fix are skipped, and null means that none has one.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationMng.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {
            Location l = locationMng.getLastKnownLocation(provider);
            Log.d("SmartPortal", "provider:"+provider+", l:"+l);

            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    void startEvent(long nowTime) {
        EventDatabaseHelper.History history = EventDatabaseHelper.getInstance(this).queryHistoryByMacAddr(GPS);

        // Example: a row dated 1000 with delay 3600 allows a start at 4601, since 4601 - 1000 =
        // 3601 > 3600; at 4600 the start is held back. With no row the start always happens.
        if (history == null || nowTime - history.date > history.delay) {
            Intent eventIntent = new Intent(GpsService.this, EventService.class);
            eventIntent.putExtra("cmd", EventService.CMD_CONNECTED);
            eventIntent.putExtra("macAddr", GPS);
            eventIntent.putExtra("lat", lat);
            eventIntent.putExtra("lon", lon);
            startService(eventIntent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationMng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationMng.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationMng.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.e("GPS", "gps provide:" + isGPSEnabled +", network provide:"+ isNetworkEnabled);

        if (locationMng.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            // Each provider that exists keeps lat and lon current through onLocationChanged,
            // within the one-minute and 10 m limits above.
            locationMng.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        if (locationMng.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationMng.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the update registrations made in onCreate.
        locationMng.removeUpdates(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate registers the
        // listeners again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();


        Log.d("SmartPortal", "onLocationChanged, lat:" + location.getLatitude());
        Log.d("SmartPortal", "onLocationChanged, lon:" + location.getLongitude());

        // Only a start deferred by the handler runs here; ordinary updates just refresh the
        // coordinates.
        if (wasStarted) {
            wasStarted  = false;
            // The current time is taken here, since the enabling time was not kept for the
            // deferred case.
            startEvent(System.currentTimeMillis()/1000);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider ends the session; changes to the network provider are ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            Log.d("GPS", "GPS stopped");

            if (!Constant.isTestForSales) {
                Intent eventIntent = new Intent(this, EventService.class);
                eventIntent.putExtra("cmd", EventService.CMD_DISCONNECTED);
                startService(eventIntent);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            Log.d("GPS", "GPS started");
            long  nowTime = System.currentTimeMillis()/1000;

            if (!Constant.isTestForSales) {
                // A stored value of 0 turns the event off.
                int setting = AbSetting.getInt(this, Constant.EVENT_WIFI_SET);
                if (setting == 0) return;

                setting = AbSetting.getInt(this, Constant.EVENT_WIFI_SHOW_SET);
                // Value 2 blocks every popup, and value 1 allows one per 24 hours from the last
                // shown event. Example: last at 1000 and now at 87400 gives exactly 86400 s, which
                // is still blocked.
                if (setting == 2) return;
                if (setting == 1 && nowTime - AbSetting.getLong(this, Constant.EVENT_WIFI_LAST_TIME) <= 24 * 3600)
                    return;
            }

            // The handler reads the last known fix one second later; obj carries nowTime boxed as
            // a Long, which the handler casts back.
            Message m = new Message();
            m.what = GET_LOCATION;
            m.obj = nowTime;
            handler.sendMessageDelayed(m,1000);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
