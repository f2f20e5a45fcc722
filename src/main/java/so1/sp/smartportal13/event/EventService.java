/*
 * Receives connect and disconnect commands as service start intents, asks the server through
 * Client whether an event applies to the given address or to the GPS marker, and shows a popup
 * over the lock screen when the reply carries a URL. onStartCommand calls reqCheck, and Client
 * answers through onSubmit. The wasConnected flag lets only the first connect command of a session
 * send a request. A disconnect after a connect stops the service, so the next connect starts a new
 * session.
 */
package so1.sp.smartportal13.event;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class EventService extends Service implements Client.OnSubmitListener {
    /**
     * Values of the "cmd" extra; GpsService sends both of them.
     */
    final static public int CMD_CONNECTED    = 1;
    final static public int CMD_DISCONNECTED = 2;

    Client client;
    /**
     * Coordinates copied from a GPS connect intent and appended to the popup link; they stay 0 for
     * any other address.
     */
    double lat, lon;
    boolean wasConnected = 	false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A process started for the receiver or GpsService has no phone number yet; the request's host needs it.
        if (Constant.phoneNumber == null) Constant.phoneNumber = Utils.getPhoneNumber(this);
        client = new Client(this);
        // Registering here routes every reply of this client to onSubmit.
        client.setOnSubmitListener(this);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        if (res.err != Client.ERR_SUCCESS) {
            Log.e("SmartPortal", "EventService write error:"+res.err);
            return;
        }

        if (req instanceof Client.ReqCheckWifiEvent) {
            Client.ReqCheckWifiEvent checkReq = (Client.ReqCheckWifiEvent)req;
            Client.ResCheckWifiEvent checkRes = (Client.ResCheckWifiEvent)res;

            if (checkRes.url != null && !checkRes.url.isEmpty()) {
                long nowTime = System.currentTimeMillis()/1000;
                // Time is kept in seconds, the unit GpsService uses when it compares the current
                // time with this row's date and delay.
                EventDatabaseHelper.getInstance(this).insertHistory(checkReq.macAddr, nowTime, checkRes.delay);
                // GpsService reads this value to hold back the next popup for 24 hours when that
                // mode is set.
                AbSetting.putLong(this, Constant.EVENT_WIFI_LAST_TIME, nowTime);

                // Spaces become non-breaking spaces, so the popup does not break lines at those
                // spaces.
                String msg = String.format(getString(R.string.event_wifi_msg), checkRes.name).replace(" ", "\u00A0");
                if (checkRes.msg != null && !checkRes.msg.isEmpty()) msg += "\n\n"+checkRes.msg;

                if (checkReq.macAddr.equals(GpsService.GPS)) {
                    Utils.showPopupMsgOnLocked(this, msg, checkRes.url+"?lat="+lat+"&lon="+lon);
                } else {
                    Utils.showPopupMsgOnLocked(this, -1, "", msg, -1, checkRes.url, -1);
                }
            }
        }
    }

    void reqCheck(String macAddr) {
        Log.d("SmartPortal", "EventService, reqCheck, mac:"+macAddr);
        // wasConnected is already set by the caller, so an empty address still blocks further
        // connects until a disconnect arrives.
        if (macAddr == null || macAddr.isEmpty()) return;

        Client.ReqCheckWifiEvent req = new Client.ReqCheckWifiEvent();
        req.macAddr = macAddr;

        client.startSubmit(req);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without extras carries no command and is skipped.
        if (intent == null || intent.getExtras() == null){
            return super.onStartCommand(intent, flags, startId);
        }

        int cmd = intent.getIntExtra("cmd", 0);
        Log.d("SmartPortal", "EventService, onStartCommand, cmd:"+cmd);

        if (cmd == CMD_CONNECTED) {
            // A repeated connect while a session is open is dropped, so one session sends one
            // request.
            if (wasConnected == false) {
                wasConnected = true;
                String macAddr = intent.getStringExtra("macAddr");

                if (GpsService.GPS.equals(macAddr)) {
                    lat = intent.getDoubleExtra("lat", 0);
                    lon = intent.getDoubleExtra("lon", 0);
                }

                reqCheck(macAddr);
            }

        } else if (cmd == CMD_DISCONNECTED && wasConnected) {
            // A disconnect that arrives with no open session does nothing and leaves the service
            // running.
            wasConnected = false;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
