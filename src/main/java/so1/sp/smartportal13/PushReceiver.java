package so1.sp.smartportal13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's push entry: the plain GCM broadcasts as the push service delivers them. RECEIVE carries
 * the message's keys as extras and goes to ClientManager.setMessage; REGISTRATION carries the token
 * in "registration_id" and goes to ClientManager.startSubmit.
 */
public class PushReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * One worker, as the push service's own: messages are handled in the order they came and off the
     * main thread, since a notice downloads its image where it is handled.
     */
    private static final Executor worker = Executors.newSingleThreadExecutor();
    /** The application ClientManager was initialised with (once per process). */
    private static Context initialised;

    @Override
    public void onReceive(Context context, final Intent intent) {
        final Context app = context.getApplicationContext();
        final PendingResult result = goAsync();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(app, intent);
                } finally {
                    result.finish();
                }
            }
        });
    }

    private static void handle(Context app, Intent intent) {
        ClientManager manager = ClientManager.getInstance();
        if (initialised != app) {
            // a process started by a push has not been through IntroActivity
            if (Constant.phoneNumber == null) Constant.phoneNumber = Utils.getPhoneNumber(app);
            MainActivity.createNotificationChannel(app);
            manager.init(app);
            initialised = app;
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            manager.startSubmit(app, intent.getStringExtra("registration_id"));
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Map<String, String> map = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) map.put(key, String.valueOf(value));
            }
            manager.setMessage(app, map);
        }
    }
}
