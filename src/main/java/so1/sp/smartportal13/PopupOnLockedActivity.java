package so1.sp.smartportal13;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Wi-Fi or GPS event over the lock screen, with the extras Utils.showPopupMsgOnLocked
 * puts: iconId and titleColorId (-1 for none), title ("" gives the app name), msg, url and gps.
 * OK opens url in the portal screen; close just finishes.
 */
public class PopupOnLockedActivity extends Activity implements View.OnClickListener {
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shown over the lock screen, and the screen is turned on for it.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.dialog_msg);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // A GPS event's url may be a path on the portal, such as "/member/list_wifi_event.php?..".
        if (intent.getBooleanExtra("gps", false) && url != null && !url.startsWith("http")) {
            url = Constant.url + url;
        }

        int iconId = intent.getIntExtra("iconId", -1);
        if (iconId != -1) {
            ImageView icon = (ImageView) findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconId);
        }
        TextView title = (TextView) findViewById(R.id.title);
        String titleText = intent.getStringExtra("title");
        title.setText(titleText == null || titleText.isEmpty() ? getString(R.string.app_name) : titleText);
        int titleColorId = intent.getIntExtra("titleColorId", -1);
        if (titleColorId != -1) {
            title.setTextColor(getResources().getColor(titleColorId));
        }
        ((TextView) findViewById(R.id.msg)).setText(intent.getStringExtra("msg"));

        TextView btn = (TextView) findViewById(R.id.btn_ok);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.ok);
        btn.setOnClickListener(this);
        btn = (TextView) findViewById(R.id.btn_cancel);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.close);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
