package so1.sp.smartportal13;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import so1.sp.smartportal13.talk.TalkActivity;

/**
 * The portal screen that IntroActivity opens on the member's portal URL ("url" extra), and that a
 * tapped push notification opens: on the notification's url, else the member's portal page, with
 * the talk's thread (threadId, -1 for none) opened above it. It is WebPageActivity; it also makes
 * the notification channel that ClientManager's notifications are posted on.
 */
public class MainActivity extends WebPageActivity {
    public static final String PUBLIC_CHANNEL_ID = "so1.sp.smartportal13.public";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createNotificationChannel(this);
        if (getIntent().getStringExtra("url") == null)
            getIntent().putExtra("url", IntroActivity.siteUrl(com.quariren.lib.AbSetting.getString(this, "id")));
        super.onCreate(savedInstanceState);
        openThread(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openThread(intent);
    }

    private void openThread(Intent intent) {
        long threadId = intent.getLongExtra("threadId", -1);
        if (threadId != -1)
            startActivity(new Intent(this, TalkActivity.class).putExtra("threadId", threadId));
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
