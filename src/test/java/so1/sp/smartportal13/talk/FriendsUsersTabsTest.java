package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.PortalTest;
import so1.sp.smartportal13.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** TalkActivity's friends tab (address book matched to members) and users tab (recommended and added users). */
public class FriendsUsersTabsTest extends PortalTest {
    ActivityController<TalkActivity> controller;
    TalkActivity talk;

    /** Opens the talk screen as alice, with the given address book, and taps the tab at idx. */
    ListView openTab(int idx, String... contacts) {
        signInAsAlice();
        RoboCursor book = new RoboCursor();
        book.setColumnNames(Arrays.asList(Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME));
        Object[][] rows = new Object[contacts.length / 2][];
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{(long) i + 1, contacts[2 * i + 1], contacts[2 * i]};
        book.setResults(rows);
        shadowOf(context.getContentResolver()).setCursor(Phone.CONTENT_URI, book);
        controller = Robolectric.buildActivity(TalkActivity.class).setup();
        talk = controller.get();
        ActionBar.Tab tab = talk.getSupportActionBar().getTabAt(idx);
        ((View) tab.getCustomView().getParent()).performClick();
        waitFor("the tab", () -> talk.findViewById(R.id.talk_user_list) != null);
        shadowOf(talk).clearNextStartedActivities();
        return talk.findViewById(R.id.talk_user_list);
    }

    /** The texts of every row the list holds, shown or scrolled off. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    static void waitForRows(ListView list, String... shown) {
        waitFor("rows " + Arrays.toString(shown), () -> rows(list).containsAll(Arrays.asList(shown)));
    }

    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** A drag over the list: when it stops, the tab asks for the photos of the rows shown. */
    void dragAndWaitForPhoto(ListView list, String userid) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 100, 0));
        File photo = new File(TalkActivity.getProfilePhotoPath(talk, userid));
        waitFor(userid + "'s photo", photo::exists);
    }

    TalkDatabaseHelper db() {
        return TalkDatabaseHelper.getInstance(context);
    }

    @Test
    public void contactsAreMatchedToMembersAndListed() {
        ListView list = openTab(TalkActivity.FRIEND_TAB_IDX, "Bob", "010-0000-0002", "Dave", "01000000004", "Mom", "01099999999");
        waitForRows(list, "Bob(bobby)", "https://bob.site.example", "Dave(dave)", "Mom");
        TalkDatabaseHelper.User bob = db().queryUserByPhone("01000000002");
        assertEquals("sp0000000002", bob.userid);
        assertEquals(3, (int) bob.type);
        assertEquals(1, (int) bob.installed);
        assertEquals("01099999999|Mom", db().queryUserByPhone("01099999999").userid);
        assertEquals(3, AbSetting.getInt(context, "friends", -1));
        dragAndWaitForPhoto(list, "sp0000000002");
    }

    @Test
    public void contactsAddedSinceTheLastCheckAreImportedOnReturn() {
        AbSetting.putInt(context, "friends", 0);
        AbSetting.putInt(context, FriendFragment.RECENT_FRIENDS_UPGRADE, 60000);
        AbSetting.putLong(context, "lastRefreshFriend", System.currentTimeMillis() - 3 * 3600 * 1000L);
        ListView list = openTab(TalkActivity.FRIEND_TAB_IDX, "Carol", "01000000003");
        waitForRows(list, "Carol(carol)", "https://carol.site.example");
        assertEquals(1, AbSetting.getInt(context, "friends", -1));
    }

    @Test
    public void searchThenRowOpensProfileOrChat() {
        ListView list = openTab(TalkActivity.FRIEND_TAB_IDX, "Bob", "01000000002", "Mom", "01099999999");
        waitForRows(list, "Bob(bobby)", "https://bob.site.example");
        EditText search = talk.findViewById(R.id.input_search);
        search.setText("9999");
        waitFor("Mom alone", () -> rows(list).equals(Arrays.asList("Mom")));
        row(list, "Mom").performClick();
        Intent profile = shadowOf(talk).getNextStartedActivity();
        assertEquals(DetailUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("01099999999|Mom", ((TalkDatabaseHelper.User) profile.getParcelableExtra("user")).userid);
        // made a favourite on her profile, she is listed once
        Robolectric.buildActivity(DetailUserActivity.class, profile).setup().get().findViewById(R.id.btn_favorite).performClick();
        controller.pause().resume();
        assertEquals(1, Collections.frequency(rows(list), "Mom"));

        search.setText("Bob");
        waitForRows(list, "Bob(bobby)");
        row(list, "Bob(bobby)").performClick();
        Intent chat = shadowOf(talk).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(-1, chat.getLongExtra("threadId", 0));
        assertEquals("sp0000000002", ((TalkDatabaseHelper.User) ((List<?>) chat.getSerializableExtra("users")).get(0)).userid);
    }

    @Test
    public void recommendedUsersAreListedWithPhotosAndRefreshed() {
        ListView list = openTab(2);
        waitForRows(list, "Bob Kang(bobby)", "https://bob.portal.example", "Carol Lim(carol)", "Dave Oh(dave)");
        assertEquals(3, AbSetting.getInt(context, "users", -1));

        dragAndWaitForPhoto(list, "sp0000000002");

        // add a user through the menu's search screen, then refresh: new recommendees come, added users stay
        assertTrue(shadowOf(talk).clickMenuItem(R.id.add_user));
        Intent add = shadowOf(talk).getNextStartedActivity();
        controller.pause().stop();
        AddUserActivity adding = Robolectric.buildActivity(AddUserActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.input_search)).setText("erin");
        adding.findViewById(R.id.btn_search).performClick();
        waitFor("erin found", () -> adding.findViewById(R.id.btn_add_user) != null);
        adding.findViewById(R.id.btn_add_user).performClick();
        adding.finish();
        controller.restart().resume();
        waitForRows(list, "Erin Yoo(erin)");
        assertEquals(1, Collections.frequency(rows(list), "Erin Yoo(erin)")); // an added user is a favourite

        portal.addMember("01000000006", "sp0000000006", "fay", "Fay Jung", "fay", "fay.png", "sp0000000001");
        assertTrue(shadowOf(talk).clickMenuItem(R.id.refresh));
        waitForRows(list, "Fay Jung(fay)", "Erin Yoo(erin)", "Bob Kang(bobby)");
        assertEquals(4, AbSetting.getInt(context, "users", -1));
    }

    @Test
    public void theLastRowShownGetsItsPhotoWhenScrollingStops() {
        portal.addMember("01000000006", "sp0000000006", "fay", "Fay Jung", "fay", "fay.png", ALICE);
        ListView list = openTab(2);
        waitFor("four rows shown, Fay's last", () -> list.getChildCount() == 4 && texts(list.getChildAt(3)).contains("Fay Jung(fay)"));
        dragAndWaitForPhoto(list, "sp0000000006");
    }

    @Test
    public void aRecommendedContactStaysAFriendWhenTheUsersTabRefreshes() {
        waitForRows(openTab(2, "Bobby K", "01000000002"), "Bob Kang(bobby)");
        ActionBar bar = talk.getSupportActionBar();
        bar.selectTab(bar.getTabAt(TalkActivity.FRIEND_TAB_IDX));
        waitFor("the contacts checked", () -> AbSetting.getLong(context, "lastRefreshFriend") > 0);
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        AbSetting.putInt(context, "users", 0);
        assertTrue(shadowOf(talk).clickMenuItem(R.id.refresh));
        waitFor("the users refreshed", () -> AbSetting.getInt(context, "users", -1) == 3);
        TalkDatabaseHelper.User bob = db().queryUserByUserid(BOB);
        assertEquals(1, (int) bob.frAddr);
        assertEquals("Bobby K", bob.name);
    }

    @Test
    public void checkWithoutNewUsersDropsRemovedOnesAndEndsTheTransaction() {
        // two added users (type 3): erin is still a member, the other has left the portal
        for (String[] u : new String[][]{{"sp0000000005", "Erin Yoo", "erin"}, {"sp0000000099", "Gone Away", ""}}) {
            TalkDatabaseHelper.User added = new TalkDatabaseHelper.User();
            added.userid = u[0];
            added.name = u[1];
            added.siteid = u[2];
            added.type = 3;
            db().insertUser(added);
        }
        AbSetting.putInt(context, "users", 2);
        AbSetting.putInt(context, UserFragment.RECENT_USERS_UPGRADE, 60000);
        AbSetting.putLong(context, "lastRefreshUser", System.currentTimeMillis() - 3 * 3600 * 1000L);

        ListView list = openTab(2);
        waitFor("the gone user dropped", () -> db().queryUserByUserid("sp0000000099") == null);
        waitFor("the list updated", () -> rows(list).contains("Erin Yoo") && !rows(list).contains("Gone Away"));
        assertFalse(db().getWritableDatabase().inTransaction());
    }
}
