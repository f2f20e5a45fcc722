/*
 * Shows a popup built from resource ids passed as intent extras and finishes the activity when the
 * popup's action runs, so the activity exists only to host that popup.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.os.Bundle;

public class CustomDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each missing extra falls back to a default: the launcher icon, the app name, the
        // no-network message and a black title.
        int iconId = getIntent().getIntExtra("icon", R.mipmap.ic_launcher);
        int titleId = getIntent().getIntExtra("title", R.string.app_name);
        int msgId = getIntent().getIntExtra("msg", R.string.no_network_state);
        int color = getIntent().getIntExtra("titleColor", android.R.color.black );

        Utils.showPopupMsgWithAction(this, iconId, titleId, msgId, color, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }).show();
    }
}
