package so1.sp.smartportal13;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * The portal screen that IntroActivity opens on the member's portal URL ("url" extra), and that a
 * tapped push notification opens. It is WebPageActivity; it also makes the notification channel
 * that ClientManager's notifications are posted on.
 */
public class MainActivity extends WebPageActivity {
    public static final String PUBLIC_CHANNEL_ID = "so1.sp.smartportal13.public";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createNotificationChannel(this);
        super.onCreate(savedInstanceState);
    }

    /** From API 26 a notification is shown only on an existing channel. */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(PUBLIC_CHANNEL_ID,
                context.getString(R.string.notification_channel_public), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }
}
