/*
 * Tests TalkWebActivity, which loads a URL in a WebView and registers a JavascriptInterfaceProc
 * under the name "Android". The tests take that bridge from the shadow WebView and call its
 * methods directly, as page script would. They then check the activities started, the dialogs
 * shown, the rows written to TalkDatabaseHelper and the posts the portal server receives. Posting
 * goes through WriteBoardActivity, and its result is fed back to the screen to check that the page
 * reloads.
 */
package so1.sp.smartportal13;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;

import portalstub.PortalServer;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The talk web screen (TalkWebActivity, opened by a link of the talk host) and its JS bridge "Android". */
public class TalkWebActivityTest extends PortalTest {
    /**
     * Also used by SettingPopupTest, which opens the same screen to reach its settings menu.
     */
    static final String LINK = "https://01000000001.chat-host.example/talk/notice.php";
    TalkWebActivity screen;
    ShadowWebView web;
    TalkWebActivity.JavascriptInterfaceProc page;

    /**
     * Signs in, starts the screen from LINK resolved as a link intent, and keeps the shadow
     * WebView and its bridge. It must run before any test touches screen, web or page.
     */
    void open() {
        signInAsAlice();
        screen = startResolved(TalkWebActivity.class, link(LINK));
        web = shadowOf((WebView) screen.findViewById(R.id.talk_web_view));
        page = (TalkWebActivity.JavascriptInterfaceProc) web.getJavascriptInterface("Android");
    }

    @Test
    public void opensItsLinkAndThePageOpensTheChatListADialogAndCloses() {
        open();
        assertEquals(LINK, web.getLastLoadedUrl());
        page.showChattingList();
        assertEquals(TalkActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        page.executeApp(context.getPackageName(), "talk.TalkActivity", "threadId", "7"); // no launcher entry: not started
        assertNull(shadowOf(screen).getNextStartedActivity());
        page.openDlg("Notice", "Closed today");
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Closed today"));
        assertFalse(screen.isFinishing());
        page.finishView();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anHttpAddressLoadsAsGiven() {
        signInAsAlice();
        // An http address handed over in the "url" extra is loaded exactly as given.
        String url = "http://alice" + portal.com() + "/talk/notice.php";
        TalkWebActivity s = Robolectric.buildActivity(TalkWebActivity.class,
                new Intent(context, TalkWebActivity.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) s.findViewById(R.id.talk_web_view)).getLastLoadedUrl());
    }

    WriteBoardActivity write(String text) {
        // The argument uses the lenient JSON org.json accepts, with unquoted keys and single
        // quotes. save_url points the post at the running portal server.
        page.showWrite("{setting:{content_name:'content',save_url:'http://alice" + portal.com() + "/board/write.php'},"
                + "value:{board:'free'}}");
        // showWrite starts the write screen for a result, and its intent is reused to build
        // WriteBoardActivity.
        Intent write = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(WriteBoardActivity.class.getName(), write.getComponent().getClassName());
        WriteBoardActivity w = Robolectric.buildActivity(WriteBoardActivity.class, write).setup().get();
        assertFalse("save is off on an empty text", w.findViewById(R.id.btn_save).isEnabled());
        ((EditText) w.findViewById(R.id.content)).setText(text);
        assertTrue(w.findViewById(R.id.btn_save).isEnabled());
        return w;
    }

    @Test
    public void postIsSavedAndReloadsThePageAndOneNotSavedKeepsTheWriteScreenOpen() throws Exception {
        open();
        WriteBoardActivity saved = write("Hello board");
        saved.findViewById(R.id.btn_save).performClick();
        waitFor("the post saved", saved::isFinishing);
        assertEquals("Hello board", WebPageBridgeTest.posts(portal.dump()).getJSONObject(0).getString("content"));
        // Passes the write screen's result code back to the talk screen, which reacts by reloading
        // its WebView once.
        shadowOf(screen).receiveResult(saved.getIntent(), shadowOf(saved).getResultCode(), null);
        assertEquals(1, web.getReloadInvocations());

        WriteBoardActivity w = write("Hello");
        // The port is kept so the server can be restarted at the same address save_url names.
        int port = portal.port();
        portal.stop(); // the server is unreachable: the app's own error 101
        w.findViewById(R.id.btn_save).performClick();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null || w.isFinishing());
        // The toast text is write_save_fail formatted with Client.ERR_NET.
        assertEquals(String.format(w.getString(R.string.write_save_fail), Client.ERR_NET), ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        // After the failure the save button is enabled again, so the same screen can retry.
        assertTrue(w.findViewById(R.id.btn_save).isEnabled());
        // once the server is back, saving again sends the post's fields once
        portal = PortalServer.start(port);
        w.findViewById(R.id.btn_save).performClick();
        waitFor("the post saved", w::isFinishing);
        // On the restarted server, the first post is the retried one.
        assertEquals("Hello", WebPageBridgeTest.posts(portal.dump()).getJSONObject(0).getString("content"));
    }

    @Test
    public void postWithNoNetworkSaysSoAndKeepsTheWriteScreenOpen() {
        open();
        WriteBoardActivity w = write("Hello");
        saveOffline(w);
    }

    @Test
    public void reqTalkWithAnOpenThreadJoinsItsUsers() throws Exception {
        // bob has already written to alice, so their chat exists on the portal
        try (InputStream in = new URL("http://bob" + portal.com()
                + "/talk/req_talk.php?cmd=sendTalk&sender=sp0000000002&receiver=sp0000000001&type=1&body=hi&client_id=1&thread_id=0").openStream()) {
            in.readAllBytes();
        }
        open();
        page.reqTalk("bob");
        // reqTalk finishes asynchronously, so waitForStarted polls until the screen starts an
        // activity.
        Intent talk = waitForStarted(screen);
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        long thread = talk.getLongExtra("threadId", -1);
        assertTrue(thread > 0);
        TalkDatabaseHelper db = TalkDatabaseHelper.getInstance(context);
        // The two members are stored locally with different type values, and the thread is linked
        // to both of them.
        assertEquals(4, (int) db.queryUserByUserid("sp0000000001").type);
        assertEquals(2, (int) db.queryUserByUserid("sp0000000002").type);
        assertEquals(2, db.queryUsersByThreadId(thread, -1L).size());
    }
}
