/*
 * Shows the settings screen with a push-notification toggle whose state lives in the "push"
 * setting and in Constant.doPushNotify. A tap on the toggle sends the opposite state to the server
 * through startSubmit. Only a successful reply changes the local state, which setNotifySummary
 * stores and shows. Tapping the title text closes the screen.
 */
package so1.sp.smartportal13.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.BasePreferenceActivity;

public class SettingActivity extends BasePreferenceActivity implements View.OnClickListener, Preference.OnPreferenceClickListener {
    final String SET_NOTIFY = "settingNotify";

    int            pushState = 0;
    Preference     prefNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // custom title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        // The custom title layout is installed after the feature was requested above; its str_id
        // text acts as the close control.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.top_title);

        addPreferencesFromResource(R.xml.sotong_setting);

        setContentView(R.layout.activity_preference);
        TextView t = (TextView)findViewById(R.id.str_id);
        t.setText(R.string.setting_title);
        t.setOnClickListener(this);

        pushState = AbSetting.getInt(this, "push");
        prefNotify = findPreference(SET_NOTIFY);
        prefNotify.setOnPreferenceClickListener(this);


        setNotifySummary();
    }

    /**
     * Keeps the summary, the stored "push" value and the global flag in step; any state other than
     * 1 shows and acts as OFF.
     */
    void setNotifySummary() {
        prefNotify.setSummary(pushState == 1 ? "ON" : "OFF");
        AbSetting.putInt(this, "push", pushState);
        Constant.doPushNotify = pushState == 1;
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        if (res.err != Client.ERR_SUCCESS) return;

        if (req instanceof Client.ReqSetPush) {
            Client.ReqSetPush r = (Client.ReqSetPush) req;

            // The new state is taken from the request that succeeded, not from the reply.
            pushState = r.state;
            setNotifySummary();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.str_id) {
            finish();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();

        if (key.equals(SET_NOTIFY)) {
            Client.ReqSetPush r = new Client.ReqSetPush();
            r.mbId  = AbSetting.getString(this, "userid");
            // Sends the opposite of the current state; pushState is untouched until the reply
            // arrives, so a failed request leaves the toggle as it was.
            r.state = pushState == 1 ? 0 : 1;
            startSubmit(r);
            return true;
        }
        // Other preferences fall back to their default click handling.
        return false;
    }
}
