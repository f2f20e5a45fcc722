package so1.sp.smartportal13.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.PortalTest;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.ThreadsTalkActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Share into a chat: another app's ACTION_SEND, the share screen's two tabs, the chat that sends it. */
public class ShareActivityTest extends PortalTest {

    TalkDatabaseHelper db() {
        return TalkDatabaseHelper.getInstance(context);
    }

    /** A member as the users tab stores a recommendee. */
    void storeUser(String userid, String siteid, String name) {
        db().insertUser(user(userid, name, "", siteid, "", 1));
    }

    /** A chat stored on this phone: its server id (-1 before the first send) and its members. */
    void storeThread(long threadId, String... userids) {
        TalkDatabaseHelper.Thread t = new TalkDatabaseHelper.Thread();
        t.id = threadId;
        t.isGroup = 0;
        t.last = "hi";
        t.date = System.currentTimeMillis();
        long clientId = db().insertThread(t);
        for (String u : userids) db().insertTalkJoinUserWithClientThreadId(u, 0, threadId, clientId);
    }

    /** Another app's share, resolved through the manifest, opens the share screen. */
    ShareActivity share(Intent send) {
        assertEquals(1, context.getPackageManager().queryIntentActivities(send, 0).size());
        return startResolved(ShareActivity.class, send);
    }

    /** OK on the share screen, then TalkActivity and the chat it opens, as they are started. */
    void confirm(ShareActivity a) {
        shadowOf(a).clickMenuItem(R.id.ok);
        assertTrue(a.isFinishing());
        Intent talk = shadowOf(a).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(TalkActivity.class, talk).setup().get();
        Intent chat = waitForStarted(home);
        assertEquals(ThreadsTalkActivity.class.getName(), chat.getComponent().getClassName());
        Robolectric.buildActivity(ThreadsTalkActivity.class, chat).setup();
    }

    /** bob wrote to alice before: the thread the stand-in made for it is stored here too. */
    long bobsThread() throws Exception {
        signInAsAlice();
        storeUser(BOB, "bob", "Bob Kim");
        storeUser(CAROL, "carol", "Carol Lee");
        String answer;
        try (InputStream in = new URL(Constant.url + "/talk/req_talk.php?cmd=sendTalk&type=1&body=hi"
                + "&client_id=1&thread_id=-1&sender=" + BOB + "&receiver=" + ALICE).openStream()) {
            answer = new String(in.readAllBytes(), "UTF-8");
        }
        long threadId = Long.parseLong(answer.replaceAll(".*\"thread_id\":(\\d+).*", "$1"));
        storeThread(threadId, BOB, ALICE);
        // a chat with carol that has no server id yet sits above it in the list
        storeThread(-1, CAROL, ALICE);
        return threadId;
    }

    /** Shares the file as another app does, picks bob's thread, and waits for the talk of that type. */
    void shareToBob(Uri stream, String type, int talkType) throws Exception {
        long threadId = bobsThread();
        ShareActivity a = share(new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, stream));
        ListView list = a.findViewById(R.id.thread_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Bob Kim", texts(list.getChildAt(1)).get(0));
        list.getChildAt(1).performClick();
        confirm(a);
        waitFor("the file in bob's thread", () -> portal.dump().contains("\"thread_id\":" + threadId
                + ",\"sender\":\"" + ALICE + "\",\"type\":" + talkType));
    }

    /** A gallery app's provider, sharing its pictures as content:// streams with a "_data" column. */
    public static class Gallery extends QueryProvider {
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            c.addRow(new Object[]{1, file.getPath()});
            return c;
        }
    }

    @Test
    public void imageSharedToAnExistingThreadIsSent() throws Exception {
        File png = new File(context.getExternalCacheDir(), "photo.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Gallery.file = png;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shareToBob(Uri.parse("content://gallery/images/1"), "image/png", 3);
    }

    @Test
    public void videoSharedToAThreadIsSentWithItsFile() throws Exception {
        File mp4 = new File(context.getExternalCacheDir(), "clip.mp4");
        try (FileOutputStream o = new FileOutputStream(mp4)) {
            o.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shareToBob(Uri.fromFile(mp4), "video/mp4", 4);
    }

    @Test
    public void textSharedToAChosenUserStartsAChatAndIsSent() {
        signInAsAlice();
        storeUser(BOB, "bob", "Bob Kim");
        ShareActivity a = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));

        a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
        waitFor("the users tab", () -> a.findViewById(R.id.talk_user_list) != null);
        ListView list = a.findViewById(R.id.talk_user_list);
        assertTrue(texts(list.getChildAt(1)).contains("Bob Kim"));
        list.getChildAt(1).performClick();
        confirm(a);

        waitFor("the text in a new chat with bob", () -> portal.dump().contains(
                "\"sender\":\"" + ALICE + "\",\"type\":1,\"body\":\"look at this\""));
        assertTrue(portal.dump().contains("\"members\":{\"" + ALICE + "\":1,\"" + BOB + "\":0}"));
    }

    @Test
    public void onlyTheLastPickedThreadStaysMarkedAfterScrolling() throws Exception {
        bobsThread();
        for (int i = 0; i < 12; i++) storeThread(-1, CAROL, ALICE);
        ShareActivity a = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        ListView list = a.findViewById(R.id.thread_list);
        list.scrollListBy(list.getChildAt(0).getHeight() * 5 + 3);
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(i == 2, list.getChildAt(i).findViewById(R.id.btn_rdo).isSelected());
    }
}
