/*
 * Turns Wi-Fi network-state broadcasts into connect and disconnect commands for EventService,
 * after checking stored settings. Unless the sales-test flag is set, it stops early when the event
 * setting is 0, when the share setting is 2, or when the share setting is 1 and no more than 86400
 * seconds have passed since the last event time. On a connect, it looks up stored history by the
 * access point's BSSID. It starts the service only when there is no history or the history's delay
 * has passed. In sales-test mode, a connect shows a lock-screen popup instead, and disconnects are
 * ignored.
 */
package so1.sp.smartportal13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import so1.sp.smartportal13.event.EventDatabaseHelper;
import so1.sp.smartportal13.event.EventService;

public class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Time is kept in seconds, matching the 86400 check and the history date and delay
        // subtraction.
        long now = System.currentTimeMillis() / 1000;

        if(!Constant.isTestForSales){
            if (AbSetting.getInt(context, Constant.EVENT_WIFI_SET) == 0)
                return;

            int showSetting = AbSetting.getInt(context, Constant.EVENT_WIFI_SHOW_SET); // 공유설정
            if (showSetting == 2) // "안함"이면
                return ;

            if (showSetting == 1) { // 1일 1회 공유설정이면
                long lastTime = AbSetting.getLong(context, Constant.EVENT_WIFI_LAST_TIME); // 마지막 이벤트 시간
                if ((now - lastTime) <= 86400) // 하루가 지나지 않았으면
                    return ;
            }
        }

        // Any other broadcast action falls through and does nothing.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);// 获取当前网络信息
            Log.d("WifiStateReceiver", "type:" + networkInfo.getType() + ", state:" + networkInfo.getState() + ", extra:" + networkInfo.getExtraInfo());

            // Non-Wi-Fi network types are dropped, so only Wi-Fi changes reach the service.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return ;
            }

            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            // Android 9 and later no longer put the WifiInfo in this broadcast.
            if (wifiInfo == null) wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Other states, such as CONNECTING, are ignored.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                String bssid = wifiInfo.getBSSID();
                // A null result means this BSSID has no stored history.
                EventDatabaseHelper.History history = EventDatabaseHelper.getInstance(context).queryHistoryByMacAddr(bssid);

                if (Constant.isTestForSales) {

                    String text = "\"\ufffd\ub4aa\uf9cd\ub34a\ub4c3\ufffd\ub8f7\ufffd\uaf6d \u5a9b\ufffd\ufffd\uad9b\ufffd\uc80f\"\n\u7337\uacd5\uc822\ufffd\uc520\u8e30\u317d\ub4c3 \uf9e1\uba84\ubfec\ufffd\ube2f\u6e72\ufffd\n\n1\ufffd\ubc91 \ufffd\uc07d\u6e72\ufffd 100\uf9cd\ub6af\uc35d (\ufffd\ub012\ufffd\ub4aa\ufffd\ub4c3\ufffd\uc5ef\ufffd\ub572\ufffd\ub58e)";
                    // Spaces become non-breaking spaces so the popup text does not wrap at them.
                    text = text.replace(" ", "\u00A0");
                    Utils.showPopupMsgOnLocked(context.getApplicationContext(), -1, "", text,
                            -1, "https://portal.example/member/mobile_homeorder_step.php", -1);

                } else if (history == null || ((now - history.date) > history.delay)) {
                    // Example: with a history date of 1000 and a delay of 3600, nothing starts at
                    // now 4600 because the gap equals the delay, but at 4601 the service gets
                    // CMD_CONNECTED with the BSSID.
                    Intent eventIntent = new Intent(context, EventService.class);
                    eventIntent.putExtra("cmd", EventService.CMD_CONNECTED);
                    eventIntent.putExtra("macAddr", bssid);
                    context.startService(eventIntent);
                }
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {

                if (!Constant.isTestForSales) {
                    // A disconnect sends no MAC address, only the command.
                    Intent eventIntent = new Intent(context, EventService.class);
                    eventIntent.putExtra("cmd", EventService.CMD_DISCONNECTED);
                    context.startService(eventIntent);
                }
            }
        }
    }
}
