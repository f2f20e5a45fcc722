/*
 * Runs the talk home screen and the text chat end to end with Robolectric against the portal
 * server, checking stored talks, views and the server's recorded state. Outgoing talks are
 * followed through the talks table: a send stores the talk with status 2, and tests wait for 1
 * once delivered or 3 once failed. Bob's side is a second Client on the same context; the pushes
 * the server queued for Alice are then fed to ClientManager.setMessage as if they had reached her
 * device. Activities are chained by capturing started intents and building the next activity from
 * them, with results returned through receiveResult.
 */
package so1.sp.smartportal13.talk;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import portalstub.PortalServer;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.ClientManager;
import so1.sp.smartportal13.PortalTest;
import so1.sp.smartportal13.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Talk home and text chat: TalkActivity, ThreadsFragment and ThreadsTalkActivity against the stand-in. */
public class ThreadsTalkActivityTest extends PortalTest {
    TalkDatabaseHelper db;
    /**
     * Controller of the last chat opened by openChat, replaced at each call; tests use it to
     * pause, stop or send a new intent to that chat.
     */
    ActivityController<ThreadsTalkActivity> chat;

    @Before
    public void setUp() {
        signInAsAlice();
        db = TalkDatabaseHelper.getInstance(context);
    }

    /**
     * Only the id, name and nickname are set; the chat needs no more to start.
     */
    static TalkDatabaseHelper.User user(String userid, String name) {
        TalkDatabaseHelper.User u = new TalkDatabaseHelper.User();
        u.userid = userid;
        u.name = u.nickname = name;
        return u;
    }

    /** TalkActivity started as the portal screen starts it for a chat, and the chat it opens. */
    ThreadsTalkActivity openChat(TalkDatabaseHelper.User... with) {
        ArrayList<TalkDatabaseHelper.User> users = new ArrayList<>();
        Collections.addAll(users, with);
        // The chat is reached as the portal screen reaches it: TalkActivity with the users and
        // threadId -1, which then starts ThreadsTalkActivity.
        return openChat(new Intent(context, TalkActivity.class).putExtra("users", users).putExtra("threadId", -1L));
    }

    ThreadsTalkActivity openChat(Intent i) {
        TalkActivity home = Robolectric.buildActivity(TalkActivity.class, i).setup().get();
        Intent chat = waitForStarted(home);
        assertEquals(ThreadsTalkActivity.class.getName(), chat.getComponent().getClassName());
        // The controller is kept after setup so lifecycle steps can be driven later.
        this.chat = Robolectric.buildActivity(ThreadsTalkActivity.class, chat).setup();
        return this.chat.get();
    }

    ThreadsTalkActivity openChatWithBob() {
        return openChat(user(BOB, "Bob Kang"));
    }

    /** Types the text and taps send; returns the stored talk's local id. */
    long send(ThreadsTalkActivity a, String text) {
        ((EditText) a.findViewById(R.id.input_talk)).setText(text);
        // lastSendTalk is read right after the click, since the talk is stored at once with status
        // 2 before any answer.
        a.findViewById(R.id.btn_send).performClick();
        return a.lastSendTalk.id;
    }

    /** The stored talk, or null. */
    TalkDatabaseHelper.Talk talk(long id) {
        // Reads the row straight from the talks table by local _id, so a deleted talk gives null
        // and a status is seen as stored.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM talks WHERE _id=?", new String[]{"" + id});
        TalkDatabaseHelper.Talk t = c.moveToFirst() ? TalkDatabaseHelper.genTalk(c) : null;
        c.close();
        return t;
    }

    long sent(ThreadsTalkActivity a, String text) {
        long id = send(a, text);
        // Returns only once the server has answered and the stored status is 1.
        waitFor("the talk delivered", () -> talk(id).status == 1);
        return id;
    }

    /** The row showing the talk. */
    static View row(ListView list, long id) {
        // Lays out the list's children and searches only those, matching the row whose tag is the
        // talk with this local id.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof TalkDatabaseHelper.Talk && ((TalkDatabaseHelper.Talk) tag).id == id) return list.getChildAt(i);
        }
        throw new AssertionError("no row for talk " + id);
    }

    /** Long-presses the talk's bubble and picks the nth entry of the menu. */
    static void pick(ThreadsTalkActivity a, long id, int n) {
        // The long press goes to the row's talk_outbox view; menu entry 0 copies, 1 removes and 2
        // shares, as longPressCopiesSharesAndRemovesATalk shows.
        row(a.talkList, id).findViewById(R.id.talk_outbox).performLongClick();
        shadowOf((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(n);
    }

    /** Bob's device sends the request; alice's pushes then reach her app. */
    Client.Res asBob(Client.Req r) {
        // A one-slot array lets the listener lambda hand back the response.
        Client.Res[] res = {null};
        Client bob = new Client(context);
        bob.setOnSubmitListener((q, s) -> res[0] = s);
        bob.startSubmitParallel(r);
        waitFor("bob's request", () -> res[0] != null);
        // After Bob's request, every push waiting for Alice is applied through ClientManager
        // before returning, so her store and open screens are updated.
        ClientManager.getInstance().init(context);
        for (Map<String, String> m : portal.takePushes(ALICE)) ClientManager.getInstance().setMessage(context, m);
        return res[0];
    }

    /** Bob sends a text to the thread; returns its id. */
    long bobSays(long thread, String text) {
        Client.ReqSendTalk r = new Client.ReqSendTalk();
        r.sender = BOB;
        r.receiver = ALICE;
        r.type = 1;
        r.body = text;
        r.threadId = thread;
        // The response's id is the server id of Bob's talk.
        return ((Client.ResSendTalk) asBob(r)).id;
    }

    @Test
    public void opensAChatAndSendsAText() {
        ThreadsTalkActivity a = openChatWithBob();
        long id = send(a, "hello-bob");
        // Pending right after the tap, then delivered once the server answers.
        assertEquals(2, talk(id).status);
        waitFor("the talk delivered", () -> talk(id).status == 1);
        assertTrue(portal.dump().contains("\"body\":\"hello-bob\""));
        // The stored talk is moved to the thread id the server gave the chat.
        assertEquals(a.threadId, talk(id).threadId);

        // bob's answer comes through his push to the open chat, which marks it read
        bobSays(a.threadId, "hey-alice");
        waitFor("bob's talk shown", () -> {
            shadowOf(a.talkList).populateItems();
            return texts(a.talkList).contains("hey-alice");
        });
        // The chat is open, so Bob's talk is read at once and nothing is left unread.
        assertEquals(0, db.queryNonReadCnt());

        // the thread list shows the chat; a row opens it
        TalkActivity home = Robolectric.buildActivity(TalkActivity.class).setup().get();
        ListView list = home.findViewById(R.id.thread_list);
        shadowOf(list).populateItems();
        assertTrue(texts(list).contains("Bob Kang"));
        assertTrue(texts(list).contains("hey-alice"));
        // The first thread row reopens the same server thread.
        list.getChildAt(0).performClick();
        Intent open = waitForStarted(home);
        assertEquals(a.threadId, open.getLongExtra("threadId", -1));
    }

    @Test
    public void aFailedSendShowsFailedAndResends() throws Exception {
        ThreadsTalkActivity a = openChatWithBob();
        // The port is kept so the server can restart where the app's client expects it.
        int port = portal.port();
        portal.stop();
        long id = send(a, "lost");
        waitFor("the send failed", () -> talk(id).status == 3);
        View failed = row(a.talkList, id).findViewById(R.id.failed);
        assertEquals(View.VISIBLE, failed.getVisibility());

        // With the server back, tapping the failed mark opens the resend dialog.
        portal = PortalServer.start(port);
        failed.performClick();
        // the shadow activity opens managed dialogs without their arguments; the framework's part is played here
        assertEquals(ThreadsTalkActivity.DLG_FAILED_SMS, (int) shadowOf(a).getLastShownDialogId());
        // The dialog is built with a bundle holding the talk under "talk"; entry 0 resends it.
        Bundle args = new Bundle();
        args.putParcelable("talk", talk(id));
        Dialog d = a.onCreateDialog(ThreadsTalkActivity.DLG_FAILED_SMS, args);
        d.show();
        shadowOf((ListView) d.findViewById(R.id.list)).performItemClick(0);
        waitFor("the talk resent", () -> talk(id).status == 1);
        assertTrue(portal.dump().contains("\"body\":\"lost\""));
        assertEquals(View.GONE, row(a.talkList, id).findViewById(R.id.failed).getVisibility());
    }

    @Test
    public void readMarksLowerTheUnreadCount() {
        ThreadsTalkActivity a = openChatWithBob();
        long mine = sent(a, "hi");
        // With Bob the only other member, Alice's delivered talk waits for one reader.
        assertEquals("1", ((TextView) row(a.talkList, mine).findViewById(R.id.talk_out_nonread)).getText().toString());
        Client.ReqReadTalk read = new Client.ReqReadTalk();
        read.sender = BOB;
        read.threadId = a.threadId;
        // Bob reads up to the server id of Alice's talk, which hides its counter.
        read.highId = talk(mine).serverId;
        asBob(read);
        waitFor("bob's read shown", () -> row(a.talkList, mine).findViewById(R.id.talk_out_nonread).getVisibility() == View.GONE);

        // Pausing and stopping the chat means Bob's next talk is stored unread, making the total
        // 1.
        chat.pause().stop();
        long bobs = bobSays(a.threadId, "hey-alice");
        waitFor("bob's talk stored", () -> db.queryNonReadCnt() == 1);

        TalkActivity home = Robolectric.buildActivity(TalkActivity.class).setup().get();
        ListView list = home.findViewById(R.id.thread_list);
        shadowOf(list).populateItems();
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.talk_nonread)).getText().toString());
        list.getChildAt(0).performClick();
        // Opening the chat from the home row shows Bob's talk and marks it read.
        ThreadsTalkActivity b = Robolectric.buildActivity(ThreadsTalkActivity.class, waitForStarted(home)).setup().get();
        shadowOf(b.talkList).populateItems();
        assertTrue(texts(b.talkList).contains("hey-alice"));
        assertEquals(0, db.queryNonReadCnt());
        List<Map<String, String>> toBob = new ArrayList<>();
        // Pushes are gathered across polls until two reached Bob; the second carries the id of
        // Bob's talk.
        waitFor("bob told of the read", () -> toBob.addAll(portal.takePushes(BOB)) && toBob.size() == 2);
        assertEquals("" + bobs, toBob.get(1).get("id"));
        shadowOf(list).populateItems();
        // After the read, the thread row's unread badge is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.talk_nonread).getVisibility());
    }

    @Test
    public void longPressCopiesSharesAndRemovesATalk() {
        ThreadsTalkActivity a = openChatWithBob();
        long one = sent(a, "one"), two = sent(a, "two");
        pick(a, two, 0);
        ClipboardManager cm = (ClipboardManager) context.getSystemService(ClipboardManager.class);
        waitFor("the copy", () -> cm.getPrimaryClip() != null);
        assertEquals("two", cm.getPrimaryClip().getItemAt(0).getText().toString());
        pick(a, two, 2);
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped intent carries the talk text.
        assertEquals("two", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        pick(a, two, 1);
        // Removal deletes the talk locally and at the server, and the thread's last text falls
        // back to "one".
        waitFor("the talk removed", () -> talk(two) == null);
        assertFalse(portal.dump().contains("\"body\":\"two\""));
        assertEquals("one", db.queryThreadById(a.threadId).last);
        assertNotNull(talk(one));
    }

    @Test
    public void leavingAGroupSendsItsThread() {
        // Including Alice with two others makes the chat a group.
        ThreadsTalkActivity a = openChat(user(BOB, "Bob Kang"), user(CAROL, "Carol Lim"),
                user(ALICE, "Alice Han"));
        sent(a, "hi-all");
        assertTrue(a.isGroup());
        long thread = a.threadId;
        a.findViewById(R.id.btn_more).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(thread, settings.getLongExtra("threadId", -1));
        // Code 2 from settings makes the chat leave the group itself: it closes and deletes the
        // local thread, and the server's members lose Alice.
        shadowOf(a).receiveResult(settings, 2, null);
        waitFor("the chat closed", a::isFinishing);
        assertNull(db.queryThreadById(thread));
        assertTrue(portal.dump().contains("\"members\":{\"" + BOB + "\":0,\"" + CAROL + "\":0}"));
        // Bob's second push carries the tag the leave sends.
        assertEquals("00006", portal.takePushes(BOB).get(1).get("tag"));
    }

    @Test
    public void deletesPickedTalksFromTheChat() {
        ThreadsTalkActivity a = openChatWithBob();
        long one = sent(a, "one"), two = sent(a, "two");
        a.findViewById(R.id.btn_delete).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        DeleteThreadTalksActivity d = Robolectric.buildActivity(DeleteThreadTalksActivity.class, pick).setup().get();
        // Picking one talk and confirming deletes only it; the screen finishes and the thread's
        // last text becomes "two".
        row(d.talkList, one).performClick();
        d.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(d.isFinishing());
        assertNull(talk(one));
        assertEquals("two", db.queryThreadById(a.threadId).last);

        // all picked: the chat deletes the whole thread and closes
        d = Robolectric.buildActivity(DeleteThreadTalksActivity.class, pick).setup().get();
        // Selecting all with the same intent, then handing the result to the chat, makes it delete
        // the thread, its talks and its join rows and close.
        d.findViewById(R.id.chk_sel_all).performClick();
        d.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(d).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertNull(talk(two));
        assertNull(db.queryThreadById(a.threadId));
        assertTrue(db.queryUsersByThreadId(a.threadId, -1).isEmpty());
    }

    /** Scrolls the list to its top and lets it stop there, which pages in older talks. */
    static void scrollToTop(AbsListView list) {
        // Reports the first item visible, then the idle state, which is the sequence the paging
        // listener acts on.
        AbsListView.OnScrollListener paging = shadowOf(list).getOnScrollListener();
        paging.onScroll(list, 0, 1, list.getCount());
        paging.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Picks the files in the album, answered as TalkAlbumActivity answers. */
    static void pickPictures(ThreadsTalkActivity a, File... files) {
        // Answers the gallery request with code 1 and the picked files under "files".
        a.findViewById(R.id.btn_gallery).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1,
                new Intent().putExtra("files", new ArrayList<>(Arrays.asList(files))));
    }

    /** Files shared from other apps, found through their "_data" path as in the media store. */
    public static class SharedFiles extends QueryProvider {
        /**
         * Static so the test can set the path before the provider is created by Robolectric.
         */
        static String data;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with the path whatever the uri, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{data});
            return c;
        }
    }

    @Test
    public void leavingAOneToOneChatClosesIt() {
        ThreadsTalkActivity a = openChatWithBob();
        sent(a, "bye");
        long thread = a.threadId;
        a.findViewById(R.id.btn_more).performClick();
        // In a one-to-one chat code 2 closes it at once and deletes the thread.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 2, null);
        assertTrue(a.isFinishing());
        assertNull(db.queryThreadById(thread));
    }

    @Test
    public void aSharedFileWithoutAnExtensionIsSent() throws Exception {
        // The shared file is a picture saved without an extension.
        SharedFiles.data = ChatMediaTest.picture(new File(Environment.getExternalStorageDirectory(), "Download/photo"),
                20, 10, Color.RED).getPath();
        Robolectric.setupContentProvider(SharedFiles.class, "shared");
        ArrayList<TalkDatabaseHelper.User> users = new ArrayList<>(Collections.singletonList(user(BOB, "Bob Kang")));
        // The stream extra on TalkActivity's intent makes the chat send the file; a type 3 talk at
        // the server shows it was sent.
        openChat(new Intent(context, TalkActivity.class).putExtra("users", users).putExtra("threadId", -1L)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared/1")));
        waitFor("the file sent", () -> portal.dump().contains("\"type\":3"));
    }

    @Test
    public void picturesPickedWhileOneUploadsAreEachSentOnce() throws Exception {
        ThreadsTalkActivity a = openChatWithBob();
        sent(a, "hi");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        pickPictures(a, ChatMediaTest.picture(new File(dcim, "a.jpg"), 10, 10, Color.RED));
        // The second pick arrives while the first picture uploads.
        pickPictures(a, ChatMediaTest.picture(new File(dcim, "b.jpg"), 10, 10, Color.GREEN),
                ChatMediaTest.picture(new File(dcim, "c.jpg"), 10, 10, Color.BLUE));
        // Splitting with limit -1 gives one more part than matches, so 4 parts means exactly three
        // type 3 talks; the image queue must also be empty.
        waitFor("three pictures at the stand-in", () -> portal.dump().split("\"type\":3", -1).length == 4 && a.reqImageQue.isEmpty());
        // Four stored talks, "hi" and three pictures, all delivered.
        Cursor c = db.queryTalksByThreadId(a.threadId, 10);
        while (c.moveToNext()) assertEquals(1, TalkDatabaseHelper.genTalk(c).status);
        assertEquals(4, c.getCount());
        c.close();
    }

    @Test
    public void pagingAChatWithoutItsServerIdKeepsToItsTalks() {
        ThreadsTalkActivity one = openChat(user(BOB, "Bob Kang"), user(CAROL, "Carol Lim"), user(ALICE, "Alice Han"));
        ThreadsTalkActivity two = openChat(user(BOB, "Bob Kang"), user(ERIN, "Erin Yoo"), user(ALICE, "Alice Han"));
        // Both group chats send with the server stopped, so neither gets a server id.
        portal.stop();
        long inOne = send(one, "in-one"), inTwo = send(two, "in-two");
        waitFor("the sends failed", () -> talk(inOne).status == 3 && talk(inTwo).status == 3);
        // Paging the first chat must bring only its own talk, not the other chat's unsent one.
        scrollToTop(one.talkList);
        shadowOf(one.talkList).populateItems();
        assertTrue(texts(one.talkList).contains("in-one"));
        assertFalse(texts(one.talkList).contains("in-two"));
    }

    @Test
    public void aChatOpenedAgainForAnotherThreadSendsToItsMembers() {
        ThreadsTalkActivity group = openChat(user(BOB, "Bob Kang"), user(CAROL, "Carol Lim"), user(ALICE, "Alice Han"));
        sent(group, "hi-all");
        ThreadsTalkActivity a = openChatWithBob();
        sent(a, "hi-bob");
        // The new intent goes to the last chat; the chat either reuses itself or finishes and
        // starts another, and the test follows whichever is shown.
        chat.newIntent(new Intent(context, ThreadsTalkActivity.class).putExtra("threadId", group.threadId));
        ThreadsTalkActivity shown = a.isFinishing()
                ? Robolectric.buildActivity(ThreadsTalkActivity.class, shadowOf(a).getNextStartedActivity()).setup().get() : a;
        long id = sent(shown, "again");
        assertEquals(group.threadId, talk(id).threadId);
        // The talk goes to the group thread and waits for its two other readers, Bob and Carol.
        assertEquals(2, talk(id).nonReadCnt);
    }

    @Test
    public void deletingAChatByItsClientIdKeepsTheThreadFolderOfThatNumber() throws Exception {
        // A thread folder named 7 and a folder for 7 under tmp; deleting by client thread id 7
        // removes only the tmp one.
        File kept = ChatMediaTest.picture(new File(ThreadsTalkActivity.getImgThreadFolder(context, "7"), "kept.jpg"), 4, 4, Color.RED);
        File unsent = ChatMediaTest.picture(new File(ThreadsTalkActivity.getImgThreadFolder(context, "tmp" + File.separator + 7),
                "unsent.jpg"), 4, 4, Color.RED);
        ThreadsTalkActivity.deleteThreadByClientThreadId(context, db, 7);
        assertTrue(kept.exists());
        assertFalse(unsent.exists());
    }

    @Test
    public void rowsPickedAfterPagingAreDeletedAlone() {
        ThreadsTalkActivity a = openChatWithBob();
        TalkDatabaseHelper.Talk t = talk(sent(a, "newest"));
        // The same talk is stored again 59 times, each 1000 earlier than the last, giving 60
        // talks.
        for (int n = 1; n < 60; n++) {
            t.body = "older" + n;
            t.date -= 1000;
            db.insertTalk(t);
        }
        a.findViewById(R.id.btn_delete).performClick();
        DeleteThreadTalksActivity d = Robolectric.buildActivity(DeleteThreadTalksActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // After paging, the adapter holds all 60.
        scrollToTop(d.talkList);
        assertEquals(60, d.talkAdapter.getCount());
        // Rows run oldest first, so positions 10 to 59 are the 50 newest talks, leaving the 10
        // oldest.
        for (int p = 10; p < 60; p++) d.talkAdapter.getView(p, null, d.talkList).performClick();
        d.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(d.isFinishing());
        // The result code differs from 1 and exactly 10 talks remain.
        assertNotEquals(1, shadowOf(d).getResultCode());
        Cursor c = db.queryTalksByThreadId(a.threadId, 100);
        assertEquals(10, c.getCount());
        c.close();
    }

    @Test
    public void aRowThatPlayedAGifShowsThePictureBoundToItNext() throws Exception {
        ThreadsTalkActivity a = openChatWithBob();
        sent(a, "hi");
        File dir = new File(ThreadsTalkActivity.getImgThreadFolder(context, "" + a.threadId));
        File gif = new File(dir, "anim.gif");
        // A 4x4 GIF and a still picture are stored as Bob's incoming pictures (mode 1, type 3),
        // each 1000 after the last.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", gif);
        File still = ChatMediaTest.picture(new File(dir, "still.jpg"), 20, 10, Color.RED);
        for (File f : new File[]{gif, still}) {
            TalkDatabaseHelper.Talk t = talk(a.lastSendTalk.id);
            t.strId = BOB;
            t.mode = 1;
            t.type = 3;
            t.path = f.getPath();
            t.date += 1000;
            db.insertTalk(t);
        }
        Cursor c = db.queryTalksByThreadId(a.threadId, 10);
        // One row is bound twice: rows run oldest first, so position 1 is the GIF and position 2
        // the still.
        View row = a.talkAdapter.newView(a, c, a.talkList);
        c.moveToPosition(1);
        a.talkAdapter.bindView(row, a, c);
        // Binding the GIF shows the GIF view; rebinding the same row with the still shows the
        // image and hides the GIF view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.talk_inbox_img_gif).getVisibility());
        c.moveToPosition(2);
        a.talkAdapter.bindView(row, a, c);
        c.close();
        assertEquals(View.VISIBLE, row.findViewById(R.id.talk_inbox_img).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.talk_inbox_img_gif).getVisibility());
    }
}
