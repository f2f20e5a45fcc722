package so1.sp.smartportal13.talk;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import so1.sp.smartportal13.Constant;

import static org.junit.Assert.*;

/** The chat store's rules, used as its callers (the chat, ClientManager) use them. */
@RunWith(RobolectricTestRunner.class)
public class TalkDatabaseHelperTest {
    static final String ME = "sp0000000001", BOB = "sp0000000002", CAROL = "sp0000000003";
    TalkDatabaseHelper db;

    @Before
    public void setUp() {
        db = TalkDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String u : new String[]{ME, BOB, CAROL}) {
            TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
            user.userid = u;
            user.name = "n" + u.charAt(11);
            user.type = 2;
            db.insertUser(user);
        }
    }

    /** A talk as the chat (mode 2, pending) or ClientManager (mode 1) stores it. */
    long talk(long thread, long serverId, String from, String body, long date, int mode, int nonRead) {
        TalkDatabaseHelper.Talk t = new TalkDatabaseHelper.Talk();
        t.threadId = thread;
        t.serverId = serverId;
        t.strId = from;
        t.body = body;
        t.date = date;
        t.type = 1;
        t.mode = mode;
        t.status = mode == 2 ? 2 : 1;
        t.nonReadCnt = nonRead;
        return db.insertTalk(t);
    }

    long thread(long id, int group) {
        TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
        t.id = id;
        t.isGroup = group;
        t.last = "";
        return db.insertThread(t);
    }

    static ArrayList<Object> column(Cursor c, int i) {
        ArrayList<Object> ret = new ArrayList<>();
        while (c.moveToNext()) ret.add(i == 5 ? c.getString(i) : c.getLong(i));
        c.close();
        return ret;
    }

    @Test
    public void talksAreListedOldestFirstWithinTheNewestLimit() {
        long cid = thread(-1, 0);
        for (long date : new long[]{100, 300, 200}) {
            TalkDatabaseHelper.Talk t = new TalkDatabaseHelper.Talk();
            t.clientThreadId = cid;
            t.threadId = t.serverId = -1;
            t.body = "at" + date;
            t.date = date;
            t.mode = 2;
            db.insertTalk(t);
        }
        assertEquals("[at200, at300]", column(db.queryTalksByClientThreadId(cid, 2), 5).toString());

        // the first answer links the local thread's talks to the server's id
        db.updateTalkThreadIdByClientThreadId(7, cid);
        // the chat and the delete screen read _id, server_id, date and mode by position
        Cursor c = db.queryTalksByThreadId(7, 50);
        assertEquals("_id", c.getColumnName(0));
        assertTrue(c.moveToLast());
        assertEquals(-1, c.getLong(1));
        assertEquals(2, c.getInt(9));
        c.moveToPosition(-1);
        assertEquals("[100, 200, 300]", column(c, 6).toString());
        assertEquals("at300", db.queryTalkWhichLastInserted(7).body);
    }

    @Test
    public void partialUpdatesKeepTheFieldsNotSet() {
        long cid = thread(-1, 1);
        long id = talk(-1, -1, ME, "hi", 100, 2, 2);
        TalkDatabaseHelper.Talk failed = new TalkDatabaseHelper.Talk();
        failed.status = 3;
        assertTrue(db.updateTalk(failed, id));
        TalkDatabaseHelper.Talk t = db.queryTalkWhichLastInserted(-1);
        assertEquals("3 hi 2", t.status + " " + t.body + " " + t.nonReadCnt);

        // the first answer gives the local thread the server's id; summaries then come by that id
        TalkDatabaseHelper.Thread linked = new TalkDatabaseHelper.Thread();
        linked.id = 7;
        assertTrue(db.updateThreadByClientId(linked, cid));
        TalkDatabaseHelper.Thread summary = new TalkDatabaseHelper.Thread();
        summary.date = 500;
        summary.last = "later";
        assertTrue(db.updateThread(summary, 7));
        assertFalse(db.updateThread(summary, 8));
        db.updateThreadRecentTalk("draft", 7);
        TalkDatabaseHelper.Thread th = db.queryThreadById(7);
        assertEquals(cid + " later 1 1 draft", th.clientId + " " + th.last + " " + th.isGroup + " " + th.notify + " " + th.recentTalk);
    }

    @Test
    public void unreadCountsGoDownOnRead() {
        thread(7, 1);
        talk(7, 9, ME, "mine", 100, 2, 2);
        talk(7, 10, BOB, "a", 200, 1, 2);
        talk(7, 11, CAROL, "b", 300, 1, 2);
        talk(Constant.ADMIN_TALK_THREAD_ID, 3, "soco", "notice", 300, 1, 0);
        // the admin thread, where no read marks are sent, is not counted
        assertEquals(2, db.queryNonReadCnt());
        // I read 10..11: nothing left unread, each of those talks waits for one reader fewer
        db.decreaseTalkNonReadCnt(10, 11, 7, ME, true);
        assertEquals(0, db.queryNonReadCnt());
        // bob's read receipts: his own talk keeps its count, none goes below 0
        for (int i = 0; i < 3; i++) db.decreaseTalkNonReadCnt_new(9, 11, 7, BOB, false);
        assertEquals("[0, 1, 0]", column(db.queryTalksByThreadId(7, 50), 10).toString());
    }

    @Test
    public void aThreadsMembersAndItsLeader() {
        // the chat's first send joins me as leader and the others by the local id, before the server id is known
        long cid = thread(-1, 1);
        for (String u : new String[]{ME, BOB, CAROL, ME})
            db.insertTalkJoinUserWithClientThreadId(u, u.equals(ME) ? 1 : 0, -1, cid);
        ArrayList<TalkDatabaseHelper.User> users = db.queryUsersByClientThreadId(cid);
        assertEquals(3, users.size());
        assertEquals(1, (int) users.get(0).chatType);

        db.updateTalkJoinUserThreadIdByClientThreadId(7, cid);
        assertTrue(db.updateTalkJoinUserWithType(2, BOB, 7));
        assertFalse(db.updateTalkJoinUserWithType(2, "sp0000000005", 7));
        users = db.queryUsersByThreadId(7, -1);
        assertEquals(2, (int) users.get(1).chatType);
        assertEquals(0, (int) users.get(2).chatType);
        assertEquals("n2,n3", db.queryJoinedName(7, ME));
    }
}
