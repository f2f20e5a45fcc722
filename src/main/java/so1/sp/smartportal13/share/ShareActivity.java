package so1.sp.smartportal13.share;

import android.os.Bundle;

import so1.sp.smartportal13.BaseActionBarActivity;
import so1.sp.smartportal13.R;

/**
 * The screen a share from another app opens (ACTION_SEND of an image, a video or a text): one tab
 * picks an existing chat, the other the users of a chat. The tab that confirms hands this intent's
 * extras on to TalkActivity and closes this screen.
 */
public class ShareActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTab(ShareSelectThreadFragment.class, R.string.ab_tab_thread_title, R.drawable.tab_btn_threads, true);
        addTab(ShareSelectUserFragment.class, R.string.ab_tab_user_title, -1, false);
    }
}
