/*
 * Gives preference screens the same request cycle as BaseActivity. startSubmit makes one Client on
 * first use and stops any running request before starting the next one, and onDestroy stops it
 * again; subclasses override onSubmit, which does nothing here.
 */
package so1.sp.smartportal13.talk;

import android.preference.PreferenceActivity;
import android.widget.Toast;

import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * PreferenceActivity counterpart of BaseActivity: submits requests through Client and hands each
 * answer to onSubmit.
 */
public class BasePreferenceActivity extends PreferenceActivity implements Client.OnSubmitListener {
    private Client client;

    public void startSubmit(Client.Req req) {
        if (client == null) {
            // The Client is given the application context, not this activity.
            client = new Client(getApplicationContext());
            client.setOnSubmitListener(this);
        }
        // Stopping comes first, so the previous request is cancelled even when the new one is
        // refused for being offline.
        client.stopSubmit();
        // When offline, no request starts.
        if (!Utils.isInternetConnected(this)) {
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            return;
        }
        client.startSubmit(req);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
    }

    @Override
    protected void onDestroy() {
        if (client != null)
            client.stopSubmit();
        super.onDestroy();
    }
}
