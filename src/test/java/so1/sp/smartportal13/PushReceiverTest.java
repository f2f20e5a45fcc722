/*
 * Checks the app's push handling end to end: another member's app posts to the portal server's
 * talk API through as, and the server queues pushes for Alice. deliver then turns each queued map
 * into an ACTION_RECEIVE broadcast limited to the app's package. Each test spins the main looper
 * through waitFor until the talk database, the notification manager or the app's broadcasts show
 * the effect. Before each test ClientManager's static instance is cleared by reflection and Alice
 * is signed in, so that state from earlier tests is not reused. The cases cover new talks, the
 * notify switches, read counts, invites, exits, removals, notices, a refused members request, an
 * event push racing a talk fetch and token registration.
 */
package so1.sp.smartportal13;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so1.sp.smartportal13.talk.BaseTalkActivity;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The push entry: the stand-in's queued pushes for Alice, delivered as the push service delivers them. */
public class PushReceiverTest extends PortalTest {
    /**
     * Alice's talk database, shared with the app through TalkDatabaseHelper.getInstance.
     */
    TalkDatabaseHelper db;
    /**
     * Used through its shadow to count, read and cancel the notifications the app posts.
     */
    NotificationManager nm;

    @Before
    public void signInAlice() throws Exception {
        // each test is a process of its own: a fresh ClientManager
        java.lang.reflect.Field instance = ClientManager.class.getDeclaredField("instance");
        // The field is private and static, so it is opened by reflection and set to null on the
        // class.
        instance.setAccessible(true);
        instance.set(null, null);
        // Signing in stores the settings the push handler reads (userid, siteID, push switch), so
        // it comes before any delivery.
        signInAsAlice();
        db = TalkDatabaseHelper.getInstance(context);
        nm = context.getSystemService(NotificationManager.class);
    }

    /** A request of another member's app to the stand-in's talk API; its answer. */
    JSONObject as(String sender, String cmd, String... kv) throws Exception {
        // kv holds key/value pairs; only the values are URL-encoded, and an odd count would read
        // past the array's end.
        StringBuilder sb = new StringBuilder("cmd=" + cmd + "&sender=" + sender);
        for (int i = 0; i < kv.length; i += 2) sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Constant.url points at the server's host and port, as set by PortalTest.
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.url + Link.SOVC_TALK).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The answer is read as JSON, and err must be 0, so any refused request fails the test
        // right here.
        JSONObject a = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, a.getInt("err"));
        return a;
    }

    /** A text talk; thread -1 starts one with the receivers ("u1|u2"). Returns its server id and thread. */
    long[] send(String sender, String receiver, long thread, String body) throws Exception {
        // Type 1 is a text talk. A thread of -1 asks the server to open a new thread with the
        // listed receivers.
        JSONObject a = as(sender, "sendTalk", "receiver", receiver, "type", "1", "id", "0", "init", "0",
                "client_id", "1", "thread_id", "" + thread, "body", body);
        // Index 0 is the talk's server id and index 1 its thread id, the same pair used to look
        // the talk up in the database.
        return new long[]{a.getLong("id"), a.getLong("thread_id")};
    }

    /** Hands Alice's queued pushes to the app as the push service does. */
    void deliver() {
        List<Map<String, String>> pushes = portal.takePushes(ALICE);
        // The assertion makes a call with nothing queued fail rather than pass silently.
        assertFalse("a push for Alice", pushes.isEmpty());
        for (Map<String, String> m : pushes) deliver(m);
    }

    void deliver(Map<String, String> m) {
        // setPackage keeps the broadcast to the app's own receiver.
        Intent i = new Intent(PushReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        // Each map entry becomes a string extra, the form in which the push fields reach the
        // receiver.
        for (Map.Entry<String, String> e : m.entrySet()) i.putExtra(e.getKey(), e.getValue());
        context.sendBroadcast(i);
    }

    /** Sends a talk and delivers its push; waits until Alice's app has stored it. */
    TalkDatabaseHelper.Talk talkArrives(String sender, String receiver, long thread, String body) throws Exception {
        long[] t = send(sender, receiver, thread, body);
        deliver();
        // a new thread's members come with a second request, after the talk
        waitFor("talk " + body, () -> db.queryLastTalkByThreadIdAndServerId(t[1], t[0]) != null && !members(t[1]).isEmpty());
        // The talk is read again after the wait, since the handler may still have been writing it
        // when the condition was first checked.
        return db.queryLastTalkByThreadIdAndServerId(t[1], t[0]);
    }

    List<String> members(long thread) {
        List<String> l = new ArrayList<>();
        for (TalkDatabaseHelper.User u : db.queryUsersByThreadId(thread, -1)) l.add(u.userid);
        return l;
    }

    /** The latest broadcast the app sent with that action, or null. */
    Intent broadcast(String action) {
        // Every broadcast sent so far is scanned and the last match is kept, so a repeated action
        // yields its latest intent.
        Intent last = null;
        for (Intent i : shadowOf((Application) context).getBroadcastIntents())
            if (action.equals(i.getAction())) last = i;
        return last;
    }

    @Test
    public void newTalkIsStoredAndNotified() throws Exception {
        assertNull(nm.getNotificationChannel(MainActivity.PUBLIC_CHANNEL_ID)); // no screen has run in this process
        TalkDatabaseHelper.Talk t = talkArrives(BOB, ALICE, -1, "Hello Alice");
        assertEquals(BOB, t.strId);
        // Mode 1 marks a member's talk; in this two-member thread one receiver, Alice, has not
        // read it yet.
        assertEquals(1, t.mode);
        assertEquals(1, t.nonReadCnt);
        assertEquals("Hello Alice", db.queryThreadById(t.threadId).last);
        assertTrue(members(t.threadId).containsAll(List.of(ALICE, BOB)));
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MainActivity.PUBLIC_CHANNEL_ID, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(MainActivity.PUBLIC_CHANNEL_ID));
        // The title is the sender's name as the server knows it, not the userid.
        assertEquals("Bob Kang", shadowOf(n).getContentTitle());
        assertEquals("Hello Alice", shadowOf(n).getContentText());
        // Sending the PendingIntent stands for the tap; the activity it starts is recorded on the
        // Application.
        n.contentIntent.send(); // the tap
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(t.threadId, open.getLongExtra("threadId", 0));
        assertEquals(ClientManager.PUSH_REQ_TALK, open.getStringExtra("tag"));
        // the portal screen loads the member's page and opens the thread's chat above it
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("http://alice" + portal.com() + "/kor4908217451",
                shadowOf((WebView) main.get().findViewById(R.id.web_page_web_view)).getLastLoadedUrl());
        Intent talk = shadowOf(main.get()).getNextStartedActivity(); // the latest first
        assertEquals(t.threadId, talk.getLongExtra("threadId", 0));
        TalkActivity talks = Robolectric.buildActivity(TalkActivity.class, talk).setup().get();
        Intent chat;
        // TalkActivity may start several activities, so they are read in order until the chat
        // screen appears.
        do chat = shadowOf(talks).getNextStartedActivity();
        while (!ThreadsTalkActivity.class.getName().equals(chat.getComponent().getClassName()));
        assertEquals(t.threadId, chat.getLongExtra("threadId", 0));
        // newIntent takes the path for a portal screen already on top, which must still open the
        // thread.
        main.newIntent(open); // tapped while the portal screen is on top
        assertEquals(t.threadId, shadowOf(main.get()).getNextStartedActivity().getLongExtra("threadId", 0));
        // The saved-talk broadcast carries the thread id for screens that are open.
        assertEquals(t.threadId, broadcast(BaseTalkActivity.ACTION_NEW_TALK_SAVED).getLongExtra("threadId", 0));
    }

    @Test
    public void noNotificationWhilePushOrTheThreadsNotifyIsOff() throws Exception {
        long thread = talkArrives(BOB, ALICE, -1, "one").threadId;
        waitFor("the first notification", () -> shadowOf(nm).size() == 1);
        // Clearing the first notification makes the count start at 0 for the checks below.
        nm.cancelAll();
        AbSetting.putInt(context, "push", 0);
        // talkArrives returns only once the talk is stored, so the count of 0 below is checked
        // after the push was handled.
        talkArrives(BOB, ALICE, thread, "two");
        assertEquals(0, shadowOf(nm).size());
        AbSetting.putInt(context, "push", 1);
        // A thread record with notify 0 is written to this thread, turning its notifications off
        // while the global push switch is back on.
        TalkDatabaseHelper.Thread off = new TalkDatabaseHelper.Thread();
        off.notify = 0;
        db.updateThread(off, thread);
        talkArrives(BOB, ALICE, thread, "three");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void readLowersTheUnreadCount() throws Exception {
        TalkDatabaseHelper.Talk t = talkArrives(CAROL, ALICE + "|" + BOB, -1, "to both");
        // Both receivers, Alice and Bob, are counted as not having read the talk.
        assertEquals(2, t.nonReadCnt);
        // Bob reads the range from 0 up to this talk's server id.
        as(BOB, "readTalk", "thread_id", "" + t.threadId, "low_id", "0", "high_id", "" + t.serverId);
        deliver();
        // the push is handled off the main thread: wait for its last step, the screens being told
        waitFor("the read", () -> broadcast(BaseTalkActivity.ACTION_TALK_READ) != null);
        assertEquals(t.threadId, broadcast(BaseTalkActivity.ACTION_TALK_READ).getLongExtra("threadId", 0));
        // With Bob's read applied, only Alice is left unread.
        assertEquals(1, db.queryLastTalkByThreadIdAndServerId(t.threadId, t.serverId).nonReadCnt);
    }

    @Test
    public void inviteAddsMembers() throws Exception {
        long thread = talkArrives(CAROL, ALICE + "|" + BOB, -1, "group").threadId;
        // Erin is invited into the existing three-member thread.
        as(CAROL, "inviteToGroupTalk", "thread_id", "" + thread, "userids", ERIN);
        deliver();
        waitFor("Erin", () -> members(thread).contains(ERIN));
        TalkDatabaseHelper.Talk said = db.queryTalkWhichLastInserted(thread);
        // Mode 3, unlike the 1 of a member's talk, marks the notice the app writes for the invite.
        assertEquals(3, said.mode);
        assertTrue(said.body, said.body.startsWith(String.format(context.getString(R.string.system_invite_inviter), "Carol Lim")));
        assertTrue(said.body, said.body.contains("Erin Yoo"));
        // Only newly invited members are named; Bob was already in the thread.
        assertFalse(said.body, said.body.contains("Bob Kang"));
    }

    @Test
    public void anotherMembersExitRemovesThemAndBeingRemovedDropsTheThread() throws Exception {
        TalkDatabaseHelper.Talk t = talkArrives(CAROL, ALICE + "|" + BOB, -1, "group");
        // Bob removes himself: the sender and the removed userid are the same.
        as(BOB, "exitGroupTalk", "thread_id", "" + t.threadId, "userid", BOB);
        deliver();
        // Bob no longer counts as a reader; that is the last write
        waitFor("Bob gone", () -> db.queryLastTalkByThreadIdAndServerId(t.threadId, t.serverId).nonReadCnt == 1);
        // The remaining members keep their order, with Carol first.
        assertEquals(List.of(CAROL, ALICE), members(t.threadId));
        // The exit notice is Bob's name, the literal suffix and the exit postfix string.
        assertEquals("Bob Kang님" + context.getString(R.string.system_exit_postfix),
                db.queryTalkWhichLastInserted(t.threadId).body);

        // Carol removes Alice, so this time the removed member is the device's own user.
        as(CAROL, "exitGroupTalk", "thread_id", "" + t.threadId, "userid", ALICE);
        deliver();
        waitFor("the thread gone", () -> db.queryThreadById(t.threadId) == null);
        // Being removed shows a toast built from the remover's name; the thread itself is deleted.
        assertEquals(String.format(context.getString(R.string.banned_from_chat), "Carol Lim", 1),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedTalkDisappears() throws Exception {
        long thread = talkArrives(BOB, ALICE, -1, "first").threadId;
        TalkDatabaseHelper.Talk second = talkArrives(BOB, ALICE, thread, "second");
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
        // The second talk is removed by its server id.
        as(BOB, "removeRecentTalk", "thread_id", "" + thread, "id", "" + second.serverId);
        deliver();
        // Removing the talk also clears its notification.
        waitFor("its notification gone", () -> shadowOf(nm).size() == 0);
        assertNull(db.queryLastTalkByThreadIdAndServerId(thread, second.serverId));
        // The thread's last text falls back to the talk before the removed one.
        assertEquals("first", db.queryThreadById(thread).last);
    }

    @Test
    public void noticeWithAnImageBecomesAnImageTalk() {
        String link = "http://alice.portal.example/notice.php";
        // A notice push built by hand: the admin userid, the notice tag, a fixed thread and id,
        // and an image URL served by the portal server.
        Map<String, String> m = new HashMap<>(Map.of("userid", Constant.ADMIN_SOCO, "username", "Portal notice",
                "tag", ClientManager.PUSH_TALK_NOTICE, "thread_id", "9000", "id", "77",
                "message", "Opening hours: " + link, "url", link, "image_url", Constant.url + "/event/img/cafe.png"));
        deliver(m);
        waitFor("the notice", () -> db.queryTalkWhichLastInserted(9000) != null);
        TalkDatabaseHelper.Talk t = db.queryTalkWhichLastInserted(9000);
        // With an image the notice is stored as type 3 with a path to the downloaded file, which
        // must not be empty; without one it stays type 1.
        assertEquals(3, t.type);
        assertTrue(t.path, new File(t.path).length() > 0);
        assertEquals("Opening hours: " + link, t.body);
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
        assertEquals("Portal notice", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void aFailedMembersRequestLetsTheNextTalkThrough() throws Exception {
        // an invite for a thread the portal no longer has: its members request is refused
        deliver(new HashMap<>(Map.of("userid", CAROL, "tag", ClientManager.PUSH_TALK_INVITE, "thread_id", "4242")));
        // If the refused request had kept handling blocked, this talk would never be stored and
        // talkArrives would time out.
        assertEquals("after the refusal", talkArrives(BOB, ALICE, -1, "after the refusal").body);
    }

    @Test
    public void anEventPushWhileATalkIsFetchedLosesNeither() throws Exception {
        long[] t = send(BOB, ALICE, -1, "meanwhile");
        // Only the talk's first queued push is delivered, so the event push below arrives while
        // the talk is still being fetched.
        deliver(portal.takePushes(ALICE).get(0));
        deliver(new HashMap<>(Map.of("userid", ALICE, "tag", ClientManager.PUSH_EVENT, "thread_id", "1",
                "message", "Free coffee", "title", "Cafe", "image_url", Constant.url + "/event/img/cafe.png")));
        // the event's notification and the talk's share one id, so only the talk is waited for
        waitFor("the talk", () -> db.queryLastTalkByThreadIdAndServerId(t[1], t[0]) != null);
    }

    @Test
    public void textNoticeWithoutAnImageIsStoredAndNotified() {
        deliver(new HashMap<>(Map.of("userid", Constant.ADMIN_SOCO, "username", "Portal notice",
                "tag", ClientManager.PUSH_TALK_NOTICE, "thread_id", "9001", "id", "78", "message", "Closed on Monday")));
        waitFor("the notice", () -> db.queryTalkWhichLastInserted(9001) != null);
        assertEquals(1, db.queryTalkWhichLastInserted(9001).type);
        assertEquals("Closed on Monday", db.queryTalkWhichLastInserted(9001).body);
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
    }

    @Test
    public void tokenSendsReqAuth() throws Exception {
        Constant.phoneNumber = null; // a process the push service started
        // Both phone permissions are granted so the handler can read the line number and device
        // id.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("010-0000-0001");
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
        // The registration broadcast carries the new push token.
        context.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", "token-1"));
        // The app broadcasts the server's auth answer; it names Alice because the line number is
        // hers.
        waitFor("the AUTH answer", () -> broadcast("so1.sp.smartportal13.action.AUTH") != null);
        assertTrue(broadcast("so1.sp.smartportal13.action.AUTH").getStringExtra("res").contains(ALICE));
        // The token is kept in the app's settings under REG_ID.
        assertEquals("token-1", AbSetting.getString(context, "REG_ID"));
        JSONArray ms = new JSONObject(portal.dump()).getJSONArray("members");
        // The test takes the dump's first member as Alice and checks the token and device id the
        // server stored for her.
        JSONObject alice = ms.getJSONObject(0);
        assertEquals(ALICE, alice.getString("userid"));
        assertEquals("token-1", alice.getString("reg_id"));
        assertEquals("device-1", alice.getString("device_id"));
    }
}
