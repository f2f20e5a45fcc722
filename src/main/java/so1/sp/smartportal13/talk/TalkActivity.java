/*
 * Hosts the chat screen. onCreate stores device details in shared Constant fields, builds three
 * action-bar tabs and may show a first-use popup, while static helpers let other code open a
 * conversation or build profile photo paths and URLs. The static title fields are shared by every
 * instance: setTalkTitleWithClick reads talkNewTitle/talkNewTitleUrl, copies them into
 * talkTitle/talkTitleUrl when the URL changed, and opens TalkWebActivity. A receiver is registered
 * in onResume and unregistered in onPause, so new-talk refreshes reach the threads tab only while
 * the screen is resumed. onNewIntent hands later intents to the threads fragment, or stores them
 * for it if it doesn't exist yet.
 */
package so1.sp.smartportal13.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActionBarActivity;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.TalkWebActivity;
import so1.sp.smartportal13.Utils;

/**
 * Talk screen with tabs of conversation threads, friends and users; it refreshes the threads tab
 * when an ACTION_NEW_TALK broadcast arrives while the screen is in the foreground.
 */
public class TalkActivity extends BaseActionBarActivity {
    public static String TAG = "TalkActivity";
    public static final String ACTION_NEW_TALK = "so1.sp.smartportal13.action.ACTION_NEW_TALK";

    /**
     * Static, so the values outlive a single activity instance. talkNewTitle/talkNewTitleUrl are
     * the requested title page, and talkTitle/talkTitleUrl the last one applied. An empty
     * talkTitle in onCreate also allows the first-use popup.
     */
    public static String talkTitle = "", talkTitleUrl = "", talkNewTitle = "", talkNewTitleUrl = "";

    /**
     * Positions follow the addTab order in onCreate: threads at 0, friends at 1.
     */
    final static int TALK_TAB_IDX = 0, FRIEND_TAB_IDX = 1, USER_TAB_IDX = TALK_TAB_IDX;

    TalkDatabaseHelper dbHelper;

    /**
     * queryThreadIdByUserid returns -1 when no thread with the other user exists. In that case the
     * participants are looked up from both user ids; otherwise they come from the existing thread.
     * The threadId, which may be -1, is sent along with the users list as extras.
     */
    public static void startOneTalk(Context context, TalkDatabaseHelper dbHelper, String mine, String other) {
        System.out.println(TAG + "  receipion ============>" + other);

        long threadId = dbHelper.queryThreadIdByUserid(other);
        System.out.println(TAG + "  threadId ============>" + threadId);

        ArrayList<TalkDatabaseHelper.User> users;

        if (threadId == -1) {
            ArrayList<String> userids = new ArrayList<String>();
            userids.add(other);
            userids.add(mine);
            users = dbHelper.queryUsersByUserids(userids);
        } else {
            users = dbHelper.queryUsersByThreadId(threadId, -1L);
        }
        System.out.println(TAG + "  users ======> " + users);
        Intent goTalkIntent = new Intent(context, TalkActivity.class);
        goTalkIntent.putExtra("users", users);
        goTalkIntent.putExtra("threadId", threadId);
        context.startActivity(goTalkIntent);
    }

    /**
     * Example: fName "abc" gives <filesDir>/<PROFILE_PATH>/abc.jpg.
     */
    public static String getProfilePhotoPath(Context context, String fName) {
        String root = context.getFilesDir().getAbsolutePath();
        return root + "/" + Constant.PROFILE_PATH + "/" + fName + ".jpg";
    }

    /**
     * room becomes the first host label and photoUrl is appended unchanged, so photoUrl needs its
     * own leading slash.
     */
    public static String getProfilePhotoUrl(String room, String photoUrl) {
        return "https://" + room + ".chat.example" + photoUrl;
    }

    /**
     * Returns without acting when both titles are empty or no new URL is set. Otherwise it passes
     * talkNewTitle to the action bar and starts TalkWebActivity with talkTitleUrl.
     */
    void setTalkTitleWithClick() {
        try {
            if (talkNewTitle.isEmpty() && talkTitle.isEmpty())
                return;
            if (talkNewTitleUrl.isEmpty())
                return;

            Utils.setActionBarTitle(TalkActivity.this, talkNewTitle, null, 0);
            Intent intent = new Intent(TalkActivity.this, TalkWebActivity.class);

            // Only a changed URL updates the stored title/URL and adds NEW_TASK|CLEAR_TOP. With
            // the same URL, the web screen starts with the stored URL and no flags.
            if (!talkTitleUrl.equals(talkNewTitleUrl)) {
                talkTitle = talkNewTitle;
                talkTitleUrl = talkNewTitleUrl;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            Log.d("SmartPortal", "TalkActivity, setTalkTitleWithClick, title:" + talkTitle + ", url:" + talkTitleUrl);
            intent.putExtra("url", talkTitleUrl);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The lookup runs only while the cached value is still null.
        if (Constant.phoneNumber == null) {
            // 전화번호를 조회한다.
            Constant.phoneNumber = Utils.getPhoneNumber(this);
        }

        // If the package can't be found, the earlier versionCode value is left in place.
        try {
            Constant.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs before the tabs are added, so the title page can open on first entry.
        setTalkTitleWithClick();

        dbHelper = TalkDatabaseHelper.getInstance(this);

        // The screen size is stored in Constant.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        //noinspection deprecation
        Display display = wm.getDefaultDisplay();

        //noinspection deprecation
        Constant.screenWidth = display.getWidth();
        //noinspection deprecation
        Constant.screenHeight = display.getHeight();

        getIntent().getLongExtra("threadId", -2);

        dbHelper.queryNonReadCnt();

        // This order fixes the tab indices that TALK_TAB_IDX and FRIEND_TAB_IDX rely on.
        addTab(ThreadsFragment.class, R.string.ab_tab_thread_title, R.drawable.tab_btn_threads, true);
        addTab(FriendFragment.class, R.string.ab_tab_friend_title, R.drawable.tab_btn_friends, false);
        addTab(UserFragment.class, R.string.ab_tab_user_title, R.drawable.tab_btn_users, false);

        // A stored value of 0 means the popup hasn't been dismissed for good. The "talkPopup" key
        // read here is the same key handed to showPopup.
        long lastPopup = AbSetting.getLong(this, "talkPopup");

        Log.d("SmartPortal", "TalkActivity, onCreate, lastPopup:" + lastPopup + ", title:" + talkTitle);
        if (lastPopup == 0 && talkTitle.isEmpty())
            Utils.showPopup(this, R.drawable.popup_talk, R.string.popup_never_show, "talkPopup", false, -1);

        Log.e("TalkActivity", "onCreate");
    }

    /**
     * Ignores broadcasts with a null or different action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null
                    && action.equals(ACTION_NEW_TALK)) {
                // 새로운 톡 수신
                updateTalkThreadsFragment();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super를 호출하면 탭의 프래그먼트가 새로 생성됨 --> OnCreate가 호출됨
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must stay paired with unregisterReceiver in onPause; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ACTION_NEW_TALK);

        registerReceiver(broadcastReceiver, intentfilter);
    }

    /**
     * Finds the threads fragment through the tag stored on tab 0. The instanceof check also skips
     * null when that fragment hasn't been created yet.
     */
    private void updateTalkThreadsFragment() {
        ActionBar actionBar = getSupportActionBar();
        ActionBar.Tab threadTab = actionBar.getTabAt(TALK_TAB_IDX);
        Fragment f = getSupportFragmentManager().findFragmentByTag(
                (String) threadTab.getTag());
        if (f instanceof ThreadsFragment) {
            ((ThreadsFragment) f).updateView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 액티비티 재진입 시, intent가 변경됨
        Log.d("SmartPortal", "TalkActivity, onNewIntent");

        // The title page is re-checked on every re-entry, the same as in onCreate.
        setTalkTitleWithClick();

        ActionBar actionBar = getSupportActionBar();
        ActionBar.Tab threadTab = actionBar.getTabAt(TALK_TAB_IDX);
        Fragment f = getSupportFragmentManager().findFragmentByTag((String) threadTab.getTag());
        if (f == null) {
            // 프래그먼트가 아직 없으면, 인텐트를 넘기고 탭을 선택함
            getIntent().putExtras(intent);
            actionBar.selectTab(threadTab);
        } else {
            // 기 생성된 프래그먼트에 Intent 전달
            ((ThreadsFragment) f).onNewIntent(intent);
        }
    }
}
