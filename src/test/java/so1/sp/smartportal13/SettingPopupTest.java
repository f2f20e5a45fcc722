/*
 * Exercises the push toggle in SettingActivity and the popup screens by driving real activities
 * under Robolectric against the portal server that PortalTest provides. The push tests tap the
 * first row of the settings list. Each tap is checked in four places: the preference summary, the
 * stored "push" setting, Constant.doPushNotify and the member record the portal reports through
 * dump(). The popup tests start TalkActivity, pick out the PopupActivity it launches, and check
 * what each way of closing it writes to the "talkPopup" setting.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import so1.sp.smartportal13.setting.SettingActivity;
import so1.sp.smartportal13.talk.TalkActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SettingActivity's push toggle (from the talk web screen's menu), TalkActivity's first-run popup (PopupActivity) and CustomDialogActivity. */
public class SettingPopupTest extends PortalTest {

    /**
     * Reads the push flag of the first member in the portal's JSON dump; the tests treat that
     * entry as the member signInAsAlice signs in.
     */
    int alicePush() throws Exception {
        return new JSONObject(portal.dump()).getJSONArray("members").getJSONObject(0).getInt("push");
    }

    /** Taps the push entry; the request runs at once and its answer is handed over. */
    static void tapPush(SettingActivity a) {
        ListView list = a.getListView();
        // Position 0 is taken to be the push entry. getView builds a fresh row only so
        // performItemClick has a view to pass along with the position.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling the main looper delivers the task's result to the UI thread. With the executor
        // overridden to run inline, the request itself has already finished by this point.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushIsToggledThroughThePortalAndKeptOnAnError() throws Exception {
        signInAsAlice();
        AbSetting.putInt(context, "push", 0);
        // Runnable::run makes each AsyncTask body execute synchronously on the calling thread, so
        // a single tapPush covers a whole toggle, request and answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the settings item of the talk web screen's menu, the screen a talk-host link opens
        TalkWebActivity web = startResolved(TalkWebActivity.class, link(TalkWebActivityTest.LINK));
        shadowOf(web).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(web).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        Preference notify = a.findPreference("settingNotify");
        // The summary starts at "OFF" because push was stored as 0 before the screen was built.
        assertEquals("OFF", notify.getSummary());

        // First tap turns 0 into 1; the second tap below turns it back, so the toggle works in
        // both directions.
        tapPush(a);
        assertEquals("ON", notify.getSummary());
        assertEquals(1, AbSetting.getInt(context, "push"));
        assertTrue(Constant.doPushNotify);
        assertEquals(1, alicePush());

        tapPush(a);
        assertEquals("OFF", notify.getSummary());
        assertEquals(0, AbSetting.getInt(context, "push"));
        assertFalse(Constant.doPushNotify);
        assertEquals(0, alicePush());

        // the portal refuses an unknown member: the setting stays off
        AbSetting.putString(context, "userid", "nobody");
        // With userid set to a member the portal does not know, the request is refused and the
        // assertions show every local value stays at 0 rather than flipping.
        tapPush(a);
        assertEquals("OFF", notify.getSummary());
        assertEquals(0, AbSetting.getInt(context, "push"));
        assertFalse(Constant.doPushNotify);
    }

    @Test
    public void refusedTogglesDoNotUseUpTheConnections() throws Exception {
        signInAsAlice();
        AbSetting.putInt(context, "push", 0);
        AbSetting.putString(context, "userid", "nobody");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Sixteen refused toggles in a row. Afterwards the real member is restored and a toggle on
        // a real thread must still reach the portal within waitFor's wait.
        for (int i = 0; i < 16; i++) tapPush(a); // each refused by the portal
        assertEquals("OFF", a.findPreference("settingNotify").getSummary());
        AbSetting.putString(context, "userid", ALICE);
        // Each task now runs on its own new thread, so the result arrives asynchronously and has
        // to be polled with waitFor instead of idling the looper.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        tapPush(a);
        waitFor("the toggle through", () -> "ON".equals(a.findPreference("settingNotify").getSummary()));
        assertEquals(1, alicePush());
    }

    /** Starts the talk screen and returns the popup it opens, or null. */
    static PopupActivity talkPopup() {
        TalkActivity t = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // Drains every activity TalkActivity started and builds the first PopupActivity found from
        // its own intent, so it sees the extras TalkActivity set. Returns null when no popup was
        // started.
        for (Intent i; (i = shadowOf(t).getNextStartedActivity()) != null; )
            if (PopupActivity.class.getName().equals(i.getComponent().getClassName()))
                return Robolectric.buildActivity(PopupActivity.class, i).setup().get();
        return null;
    }

    @Test
    public void firstRunTalkPopupClosesAndNeverShowsAgain() {
        signInAsAlice();
        PopupActivity p = talkPopup();
        p.findViewById(R.id.popup_img).performClick();
        assertTrue(p.isFinishing());
        // Closing by the image stores 0 under "talkPopup", and the next talkPopup call shows that
        // this does not keep the popup from returning.
        assertEquals(0, AbSetting.getLong(context, "talkPopup"));

        // closed with the image, it shows again; "never show again" keeps it away
        p = talkPopup();
        // The time is taken before the click, so the stored value must be at or after it. This is
        // a lower bound, not an exact time.
        long before = System.currentTimeMillis();
        p.findViewById(R.id.chk).performClick();
        assertTrue(p.isFinishing());
        assertTrue(AbSetting.getLong(context, "talkPopup") >= before);
        // Once a recent "talkPopup" time is stored, TalkActivity starts no PopupActivity at all.
        assertNull(talkPopup());
    }

    @Test
    public void textPopupClosesOnItsCloseButton() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showPopup(from, "Notice", R.mipmap.ic_launcher, R.string.no_network_state, -1, null, false, -1);
        // Building the popup from the intent recorded on `from` gives it exactly the extras
        // Utils.showPopup put there.
        PopupActivity p = Robolectric.buildActivity(PopupActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        TextView close = p.findViewById(R.id.btn_ok);
        // The label is compared with the string resource rather than a literal, so the check holds
        // in any locale.
        assertEquals(p.getString(R.string.close), close.getText().toString());
        close.performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void customDialogFinishesOnOk() {
        CustomDialogActivity a = Robolectric.buildActivity(CustomDialogActivity.class).setup().get();
        // CustomDialogActivity shows its dialog during setup, and getLatestDialog picks it up from
        // Robolectric's record of shown dialogs.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.findViewById(R.id.btn_ok).performClick();
        assertFalse(d.isShowing());
        // One click on OK both dismisses the dialog and finishes the host activity.
        assertTrue(a.isFinishing());
    }
}
