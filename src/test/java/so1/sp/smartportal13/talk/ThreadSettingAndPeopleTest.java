/*
 * Drives the chat's settings screen and the people screens (user picker, user search, profile)
 * with Robolectric against the portal server the tests run, checking both the views and the
 * server's recorded state. Each test starts with Alice signed in and Alice, Bob and Carol stored
 * as users. openSettings builds a group thread that already has a server id by sending a first
 * talk. Activities are chained by capturing each started intent and building the next activity
 * from it, and results are fed back to callers with receiveResult. Server state is read from
 * portal.dump(), which threadMembers cuts down to the first thread's members.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import so1.sp.smartportal13.PortalTest;
import so1.sp.smartportal13.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Thread settings (invite, leave, leader, notify, gallery) and the people screens (picker, add, profile). */
public class ThreadSettingAndPeopleTest extends PortalTest {
    TalkDatabaseHelper db;
    /**
     * The group chat opened by openSettings, kept so tests can read its threadId and hand it the
     * settings screen's result.
     */
    ThreadsTalkActivity chat;
    /**
     * The intent the chat started for its settings; passing it back to receiveResult lets the chat
     * match the reply to its own request.
     */
    Intent settings;

    /** Alice and the members the users tab stored for her (recommendees, type 1). */
    @Before
    public void storeUsers() {
        signInAsAlice();
        db = TalkDatabaseHelper.getInstance(context);
        // Alice is stored with type 4 and Bob and Carol with type 1; the picker tests count rows
        // from these users, so adding one here shifts their expected counts.
        db.insertUser(user(ALICE, "Alice Han", "alice", "alice", "01000000001", 4));
        db.insertUser(user(BOB, "Bob Kang", "bobby", "bob", "01000000002", 1));
        db.insertUser(user(CAROL, "Carol Lim", "carol", "carol", "01000000003", 1));
    }

    /** Alice starts a group chat with Bob and Carol, sends a talk and opens the chat's settings. */
    ThreadTalkSettingActivity openSettings() {
        // The chat starts with threadId and clientThreadId both -1, as for a thread not yet
        // created; Alice is in the users list too, so the chat has three members.
        Intent i = new Intent(context, ThreadsTalkActivity.class);
        i.putExtra("users", db.queryUsersByUserids(new ArrayList<>(Arrays.asList(BOB, CAROL, ALICE))));
        i.putExtra("threadId", -1L);
        i.putExtra("clientThreadId", -1L);
        chat = Robolectric.buildActivity(ThreadsTalkActivity.class, i).setup().get();
        ((EditText) chat.findViewById(R.id.input_talk)).setText("hi all");
        // Only the first send gets the thread its server id; the wait below holds until threadId
        // turns positive, so later steps never see -1.
        chat.findViewById(R.id.btn_send).performClick();
        waitFor("the new thread", () -> chat.threadId > 0);
        // The settings intent must carry the server thread id, checked here before the settings
        // activity is built from it.
        chat.findViewById(R.id.btn_more).performClick();
        settings = waitForStarted(chat);
        assertEquals(chat.threadId, settings.getLongExtra("threadId", -1));
        return Robolectric.buildActivity(ThreadTalkSettingActivity.class, settings).setup().get();
    }

    /**
     * Builds every row fresh from the adapter with no recycled view, so positions follow the
     * adapter and include header and invite rows.
     */
    static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) out.add(list.getAdapter().getView(p, null, list));
        return out;
    }

    /**
     * Returns the first row having a text view whose whole text equals the given string, and fails
     * the test when there is none.
     */
    static View row(ListView list, String text) {
        for (View v : rows(list)) if (texts(v).contains(text)) return v;
        throw new AssertionError("no row " + text);
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    String threadMembers() {
        // Keeps only the members object of the first thread; the members field must come before
        // any nested closing brace in that thread, and a dump that does not match is returned
        // whole, so equality checks fail.
        return portal.dump().replaceAll(".*\"threads\":\\[\\{[^}]*\"members\":(\\{[^}]*\\}).*", "$1");
    }

    @Test
    public void inviteAMemberAndSeeThemJoined() {
        db.insertUser(user(ERIN, "Erin Yoo", "erin", "erin", "01000000005", 3));
        ThreadTalkSettingActivity s = openSettings();
        // The invite entry is a row of the member list, found by its label.
        row(s.findViewById(R.id.thread_joined_list), s.getString(R.string.talk_invite)).performClick();
        Intent pick = waitForStarted(s);
        ChatSelectUserActivity p = start(ChatSelectUserActivity.class, pick);
        ListView list = p.findViewById(R.id.talk_user_list);
        assertEquals(2, list.getAdapter().getCount()); // members are not offered: a header and Erin
        row(list, "Erin Yoo(erin)").performClick();
        p.findViewById(R.id.btn_ok).performClick();
        // The picker reports a pick with RESULT_FIRST_USER; that code and its intent are then
        // handed to the settings screen.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(p).getResultCode());

        shadowOf(s).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // Settings finishes with code 1 once the invite has gone through; the server's map then
        // lists Erin with 0 beside Alice's 1.
        waitFor("the invite", s::isFinishing);
        assertEquals(1, shadowOf(s).getResultCode());
        assertEquals("{\"" + ALICE + "\":1,\"" + BOB + "\":0,\"" + CAROL + "\":0,\"" + ERIN + "\":0}", threadMembers());
        // The newest stored talk of the thread is a notice naming Erin; column 5 holds the body.
        Cursor c = db.queryTalksByThreadId(chat.threadId, 10);
        assertTrue(c.moveToLast());
        assertTrue(c.getString(5), c.getString(5).contains("Erin Yoo"));
        c.close();
        // After the chat receives code 1 its users list holds four members, Erin included.
        shadowOf(chat).receiveResult(settings, 1, null);
        assertEquals(4, chat.users.size());
    }

    @Test
    public void leaveAGroup() {
        ThreadTalkSettingActivity s = openSettings();
        long id = chat.threadId;
        s.findViewById(R.id.btn_exit).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("the exit", s::isFinishing);
        // Code 3 reports a completed leave; the server's members have lost Alice.
        assertEquals(3, shadowOf(s).getResultCode());
        assertEquals("{\"" + BOB + "\":0,\"" + CAROL + "\":0}", threadMembers());
        // Given code 3, the chat deletes the local thread and closes.
        shadowOf(chat).receiveResult(settings, 3, null);
        assertNull(db.queryThreadById(id));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void failedLeaveAsksTheChatToLeaveAgain() {
        ThreadTalkSettingActivity s = openSettings();
        // With the server stopped the leave fails and settings finishes with code 2, which
        // leavingAGroupSendsItsThread shows the chat treats as a request to leave itself.
        portal.stop();
        s.findViewById(R.id.btn_exit).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("the failed exit", s::isFinishing);
        assertEquals(2, shadowOf(s).getResultCode());
    }

    @Test
    public void setALeader() {
        ThreadTalkSettingActivity s = openSettings();
        ListView list = s.findViewById(R.id.thread_joined_list);
        assertFalse(row(list, "Bob Kang").findViewById(R.id.btn_set_leader).isSelected());
        row(list, "Bob Kang").findViewById(R.id.btn_set_leader).performClick();
        waitFor("the leader", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(s.getString(R.string.set_leader_user, "Bob Kang"), ShadowToast.getTextOfLatestToast());
        // Bob now has 2 on the server while Alice keeps 1, and his button turns selected.
        assertEquals("{\"" + ALICE + "\":1,\"" + BOB + "\":2,\"" + CAROL + "\":0}", threadMembers());
        assertTrue(row(list, "Bob Kang").findViewById(R.id.btn_set_leader).isSelected());
        // The local join rows agree: 2 for Bob, 1 for Alice, 0 for anyone else.
        for (TalkDatabaseHelper.User u : db.queryUsersByThreadId(chat.threadId, -1))
            assertEquals(u.userid, u.userid.equals(BOB) ? 2 : u.userid.equals(ALICE) ? 1 : 0, u.chatType.intValue());
    }

    @Test
    public void aMemberRowRecycledAsTheInviteRowShowsNoButtons() {
        ThreadTalkSettingActivity s = openSettings();
        ListView list = s.findViewById(R.id.thread_joined_list);
        View bob = row(list, "Bob Kang");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.btn_ban).getVisibility());
        // Passing Bob's row as the recycled view for position 0 checks that the invite row resets
        // it: only the invite label stays, and the ban and leader buttons are hidden.
        View invite = list.getAdapter().getView(0, bob, list);
        assertEquals(Arrays.asList(s.getString(R.string.talk_invite)), texts(invite));
        assertEquals(View.GONE, invite.findViewById(R.id.btn_ban).getVisibility());
        assertEquals(View.GONE, invite.findViewById(R.id.btn_set_leader).getVisibility());
    }

    @Test
    public void turnNotificationsOff() {
        ThreadTalkSettingActivity s = openSettings();
        TextView notify = s.findViewById(R.id.btn_notify);
        assertEquals(s.getString(R.string.on_text), notify.getText().toString());
        notify.performClick();
        // The button's selected state goes false when notifications are off; the thread's local
        // notify becomes 0 and the server stores Alice's setting as 0.
        waitFor("notifications off", () -> !notify.isSelected());
        assertEquals(s.getString(R.string.off_text), notify.getText().toString());
        assertEquals(0, db.queryThreadById(chat.threadId).notify.intValue());
        assertTrue(portal.dump().contains("\"notify\":{\"" + ALICE + "\":0}"));
    }

    @Test
    public void startAChatFromThePicker() {
        // a recommendee the server sent without a phone number
        db.insertUser(user("sp0000000009", "Frank Seo", "frank", "frank", null, 1));
        // With no intent the picker lists four rows; as in the invite test one is a header,
        // leaving Bob, Carol and Frank, whose null phone does not drop him.
        ChatSelectUserActivity p = Robolectric.buildActivity(ChatSelectUserActivity.class).setup().get();
        ListView list = p.findViewById(R.id.talk_user_list);
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) p.findViewById(R.id.input_search)).setText("Bob");
        // Searching "Bob" leaves the header and Bob; OK stays disabled until a row is picked.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(p.findViewById(R.id.btn_ok).isEnabled());
        row(list, "Bob Kang(bobby)").performClick();
        assertTrue(p.findViewById(R.id.btn_ok).isEnabled());
        p.findViewById(R.id.btn_ok).performClick();

        // The picker starts TalkActivity for a new thread (both ids -1) with Bob then Alice, and
        // closes itself.
        Intent talk = waitForStarted(p);
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(-1, talk.getLongExtra("threadId", 0));
        assertEquals(-1, talk.getLongExtra("clientThreadId", 0));
        assertEquals("[" + BOB + ", " + ALICE + "]", userids(talk));
        assertTrue(p.isFinishing());
    }

    /**
     * Lists the user ids of the intent's serialized users extra, in order.
     */
    static String userids(Intent i) {
        List<String> ids = new ArrayList<>();
        for (Object u : (ArrayList<?>) i.getSerializableExtra("users")) ids.add(((TalkDatabaseHelper.User) u).userid);
        return ids.toString();
    }

    /**
     * Types the text, taps search and waits until results or the not-found view appear, so callers
     * get a settled screen either way.
     */
    AddUserActivity search(String text) {
        AddUserActivity a = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.input_search)).setText(text);
        assertTrue(a.findViewById(R.id.btn_search).isEnabled());
        a.findViewById(R.id.btn_search).performClick();
        waitFor("the search", () -> a.searchedList.getAdapter().getCount() > 0
                || a.findViewById(R.id.not_fonud).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void searchAndAddAUser() {
        // Dave is only known to the server; his row shows a name with a bracketed code and a link.
        AddUserActivity a = search("dave");
        View r = rows(a.searchedList).get(0);
        assertEquals(Arrays.asList("Dave Oh(0004)", "https://dave.portal.example"), texts(r));
        // Adding hides the row's add button and stores Dave with type 3 and favorite 1.
        r.findViewById(R.id.btn_add_user).performClick();
        assertEquals(View.GONE, r.findViewById(R.id.btn_add_user).getVisibility());
        TalkDatabaseHelper.User d = db.queryUserByUserid("sp0000000004");
        assertEquals("Dave Oh", d.name);
        assertEquals(3, d.type.intValue());
        assertEquals(1, d.favorite.intValue());
    }

    @Test
    public void foundUsersWithAShortOrNoPhoneAreListed() {
        // The expected rows show an empty phone leaves the name alone, while the three-character
        // phone still shows in brackets.
        portal.addMember("", "sp0000000007", "gina", "Gina Park", "gina", "", null);
        portal.addMember("123", "sp0000000008", "hana", "Hana Park", "hana", "", null);
        List<String> shown = new ArrayList<>();
        for (View r : rows(search("park").searchedList)) shown.addAll(texts(r));
        assertEquals(Arrays.asList("Gina Park", "https://gina.portal.example", "Hana Park(123)", "https://hana.portal.example"), shown);
    }

    @Test
    public void searchWithNoResult() {
        AddUserActivity a = search("nobody");
        assertEquals(View.VISIBLE, a.findViewById(R.id.not_fonud).getVisibility());
        assertEquals(View.GONE, a.searchedList.getVisibility());
    }

    @Test
    public void addAFoundUserFromTheProfileAndMarkAFavourite() {
        AddUserActivity a = search("erin");
        // The search also saves Erin's profile photo under getProfilePhotoPath; the test waits for
        // that file before opening the profile.
        String photo = TalkActivity.getProfilePhotoPath(context, ERIN);
        waitFor("the photo", () -> new File(photo).exists());
        rows(a.searchedList).get(0).performClick();
        Intent d = waitForStarted(a);
        // A profile opened from a search row carries addUser true.
        assertTrue(d.getBooleanExtra("addUser", false));
        DetailUserActivity u = start(DetailUserActivity.class, d);
        u.findViewById(R.id.btn_add_user).performClick();
        assertEquals(View.VISIBLE, u.findViewById(R.id.btn_favorite).getVisibility());
        // The favorite button appears only after adding, and tapping it stores favorite 1.
        u.findViewById(R.id.btn_favorite).performClick();
        assertEquals(1, db.queryUserByUserid(ERIN).favorite.intValue());
        // Tapping the photo opens PhotoFrameActivity with the same saved path.
        u.findViewById(R.id.profile_photo).performClick();
        Intent frame = waitForStarted(u);
        assertEquals(PhotoFrameActivity.class.getName(), frame.getComponent().getClassName());
        assertEquals(photo, frame.getStringExtra("photoPath"));
    }

    @Test
    public void openAProfileAndStartAOneToOneChat() {
        ThreadTalkSettingActivity s = openSettings();
        row(s.findViewById(R.id.thread_joined_list), "Bob Kang").performClick();
        DetailUserActivity u = start(DetailUserActivity.class, waitForStarted(s));
        assertTrue(texts(u.getWindow().getDecorView()).contains("Bob Kang(bobby)"));
        // The profile's chat button starts TalkActivity for a new one-to-one thread with Bob then
        // Alice.
        u.findViewById(R.id.btn_chat).performClick();
        Intent talk = waitForStarted(u);
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(-1, talk.getLongExtra("threadId", 0));
        assertEquals("[" + BOB + ", " + ALICE + "]", userids(talk));
    }
}
