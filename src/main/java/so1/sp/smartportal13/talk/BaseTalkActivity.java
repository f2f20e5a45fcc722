package so1.sp.smartportal13.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import so1.sp.smartportal13.BaseActivity;

/**
 * Base of the screens of one thread. While in the foreground it takes the broadcasts that
 * ClientManager sends for a thread and, when they are for this thread, refreshes through the
 * subclass: a new talk stored, talks read by a member, members changed.
 */
public abstract class BaseTalkActivity extends BaseActivity {
    public static final String ACTION_NEW_TALK_SAVED = "so1.sp.smartportal13.action.NEW_TALK_SAVED";
    public static final String ACTION_TALK_READ = "so1.sp.smartportal13.action.TALK_READ";
    public static final String ACTION_CHANGE_TALK_JOIN_USER = "so1.sp.smartportal13.action.CHANGE_TALK_JOIN_USER";
    static final int MSG_TALK_READ = 3000;

    /**
     * The server id of the thread shown, -1 while it has none.
     */
    long threadId = -1;
    TalkDatabaseHelper dbHelper;

    /**
     * MSG_TALK_READ: this screen marked talks read, so the thread list refreshes its unread counts.
     */
    Handler talkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TALK_READ)
                sendBroadcast(new Intent(TalkActivity.ACTION_NEW_TALK));
        }
    };

    private BroadcastReceiver talkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("threadId", -1) != threadId)
                return;
            String action = intent.getAction();
            if (ACTION_NEW_TALK_SAVED.equals(action))
                updateViewWithSendReadTalk();
            else if (ACTION_TALK_READ.equals(action))
                updateView();
            else if (ACTION_CHANGE_TALK_JOIN_USER.equals(action))
                updateTalkJoinUser();
        }
    };

    abstract void updateView();

    abstract void updateViewWithSendReadTalk();

    abstract void updateTalkJoinUser();

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_TALK_SAVED);
        filter.addAction(ACTION_TALK_READ);
        filter.addAction(ACTION_CHANGE_TALK_JOIN_USER);
        registerReceiver(talkReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(talkReceiver);
    }
}
