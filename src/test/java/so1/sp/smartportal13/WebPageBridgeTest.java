/*
 * Tests MainActivity, the portal's web screen, through the JavascriptInterfaceProc it registers as
 * "Android", calling bridge methods as page script would. Most tests open the screen on alice's
 * portal URL. They then check the activities started for result and the results fed back with
 * receiveResult. They also check the JavaScript the screen evaluates, the posts the portal server
 * keeps and the rows TalkDatabaseHelper holds. Other tests drive the WebViewClient and
 * WebChromeClient directly for link handling, certificate errors and location prompts, inspect the
 * WebView settings, and call the bridge from a thread other than the main one.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import portalstub.PortalServer;

import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkAlbumActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The portal screen (MainActivity = WebPageActivity) and the calls its page makes on the JS bridge "Android". */
public class WebPageBridgeTest extends PortalTest {
    MainActivity main;
    ShadowWebView web;
    WebPageActivity.JavascriptInterfaceProc page;

    /**
     * Signs in and builds MainActivity on alice's portal address. It keeps the shadow WebView and
     * the bridge object that later calls go through.
     */
    void open() {
        signInAsAlice();
        Intent i = new Intent(context, MainActivity.class).putExtra("url", "https://alice.portal.example/kor4908217451");
        main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        web = shadowOf((WebView) main.findViewById(R.id.web_page_web_view));
        page = (WebPageActivity.JavascriptInterfaceProc) web.getJavascriptInterface("Android");
    }

    /**
     * Reads the "posts" array from a server dump; TalkWebActivityTest uses it too.
     */
    static JSONArray posts(String dump) throws Exception {
        return new JSONObject(dump).getJSONArray("posts");
    }

    /**
     * Writes a real 8x8 JPEG, so code that decodes the file or reads its type gets valid data, and
     * returns the file.
     */
    static File jpeg(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f;
    }

    @Test
    public void writeAndModifyPostReachTheBoardAndReloadThePage() throws Exception {
        open();
        String save = "http://alice" + portal.com() + "/board/write.php";
        // The setting object names the form fields and the save address. The value object holds
        // fields sent with the post; mode:'notice' comes back from the server as notice "1".
        page.showWrite("{setting:{title:'Write',content:'',content_name:'content',photo_name:'photo[]',video_name:'video',"
                + "save_url:'" + save + "'},value:{board:'free',mode:'notice'}}");
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WriteBoardActivity2.class.getName(), write.getComponent().getClassName());
        WriteBoardActivity2 w = Robolectric.buildActivity(WriteBoardActivity2.class, write).setup().get();
        ((EditText) w.findViewById(R.id.content)).setText("Hello board");
        // a photo from the album screen
        w.findViewById(R.id.btn_photo).performClick();
        // The photo button opens a list dialog. Item 1 leads to TalkAlbumActivity, as the next
        // assertion checks.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        choices.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult album = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(TalkAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        ArrayList<File> files = new ArrayList<>(Arrays.asList(jpeg(context.getFilesDir(), "pic.jpg")));
        // The album hands its choice back with result code 1 and an ArrayList<File> under "files".
        shadowOf(w).receiveResult(album.intent, 1, new Intent().putExtra("files", files));
        // a video link
        w.findViewById(R.id.btn_video_link).performClick();
        ((EditText) w.findViewById(R.id.video_url)).setText("https://video.example/v/1");
        // a first try while the server is unreachable fails; the next sends the post once
        int port = portal.port();
        // The server is stopped so the first save fails; its port is kept so the restart listens
        // at the address save_url names.
        portal.stop();
        w.findViewById(R.id.btn_save).performClick();
        // The save button becoming enabled again marks the end of the failed attempt.
        waitFor("the failed try", () -> w.findViewById(R.id.btn_save).isEnabled());
        portal = PortalServer.start(port);
        w.findViewById(R.id.btn_save).performClick();
        waitFor("the post saved", w::isFinishing);
        // The write screen finishes with result code 1, the same code fed to MainActivity below.
        assertEquals(1, shadowOf(w).getResultCode());

        JSONObject post = posts(portal.dump()).getJSONObject(0);
        assertEquals("free", post.getString("board"));
        assertEquals("Hello board", post.getString("content"));
        assertEquals("https://video.example/v/1", post.getString("video"));
        assertEquals("1", post.getString("notice"));
        // The single picked photo arrives as one image on the post.
        assertEquals(1, post.getJSONArray("images").length());
        shadowOf(main).receiveResult(write, 1, null);
        // Feeding the result back makes MainActivity reload its page once.
        assertEquals(1, web.getReloadInvocations());

        // the page's modify call edits that post in place
        page.showModify("{setting:{content:'Hello board',content_name:'content',save_url:'" + save + "'},"
                + "value:{board:'free',id:" + post.getInt("id") + "}}");
        Intent modify = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ModifyBoardActivity.class.getName(), modify.getComponent().getClassName());
        ModifyBoardActivity m = Robolectric.buildActivity(ModifyBoardActivity.class, modify).setup().get();
        EditText text = m.findViewById(R.id.content);
        assertEquals("Hello board", text.getText().toString());
        text.setText("Hello again");
        m.findViewById(R.id.btn_save).performClick();
        waitFor("the post modified", m::isFinishing);
        JSONArray after = posts(portal.dump());
        // Still one post, so the modify replaced the existing post rather than adding a new one.
        assertEquals(1, after.length());
        assertEquals("Hello again", after.getJSONObject(0).getString("content"));
        shadowOf(main).receiveResult(modify, 1, null);
        // The second returned result brings the reload count to 2.
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void postWithNoNetworkSaysSo() {
        open();
        page.showWrite("{setting:{content:'',content_name:'content',save_url:'http://alice" + portal.com() + "/board/write.php'},value:{board:'free'}}");
        WriteBoardActivity2 w = Robolectric.buildActivity(WriteBoardActivity2.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) w.findViewById(R.id.content)).setText("Hello board");
        saveOffline(w);
    }

    @Test
    public void portalLinksAndTagsOpenThePortalScreen() {
        signInAsAlice();
        // An https link to the portal host resolves to MainActivity and loads unchanged.
        MainActivity a = startResolved(MainActivity.class, link("https://alice.portal.example/board/list.php"));
        assertEquals("https://alice.portal.example/board/list.php",
                shadowOf((WebView) a.findViewById(R.id.web_page_web_view)).getLastLoadedUrl());
        // a tag's URI record, a home-order page: the phone number is added
        String order = "https://alice.portal.example/member/mobile_homeorder_";
        // The tag intent carries the home-order address both as its data and as an NDEF URI
        // record.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(order)).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createUri(order))});
        a = startResolved(MainActivity.class, tag);
        // The loaded address is the tag's address with the line number "01000000001" appended.
        assertEquals(order + "01000000001", shadowOf((WebView) a.findViewById(R.id.web_page_web_view)).getLastLoadedUrl());
    }

    @Test
    public void pickedPhotoIsHandedBackToThePage() throws Exception {
        open();
        File pic = jpeg(context.getFilesDir(), "shop.jpg");
        // The expected payload is the whole file in Base64, without line breaks.
        String data = Base64.encodeToString(Files.readAllBytes(pic.toPath()), Base64.NO_WRAP);

        // the upload helper's pick (request 102)
        page.open("logo", "logo_thumb");
        // The upload helper's pick uses request code 102, checked next.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        waitFor("the page called back", () -> web.getLastEvaluatedJavascript() != null);
        // The callback passes -1 as its first argument, then the field name, the file's name, the
        // thumbnail name, the Base64 data and the MIME type.
        assertEquals("javascript:open_photo_result(-1, 'logo', 'shop.jpg', 'logo_thumb', '" + data + "', 'image/jpeg');",
                web.getLastEvaluatedJavascript());

        // the page's own numbered photo slot, from the gallery: the same callback
        page.openPhoto(2, "file2", "img2", 2);
        // The second pick returns the same file, so only the slot number and the names differ in
        // the callback.
        pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // The last evaluated script is already set by the first pick, so the wait looks for the
        // new call's prefix.
        waitFor("the page called back", () -> web.getLastEvaluatedJavascript().startsWith("javascript:open_photo_result(2,"));
        assertEquals("javascript:open_photo_result(2, 'file2', 'shop.jpg', 'img2', '" + data + "', 'image/jpeg');",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void scannedUrlIsLoaded() {
        open();
        page.scanQrCode();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scanner is started with IntentIntegrator's request code, and its SCAN_RESULT extra
        // is read back.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://alice.portal.example/shop/coupon.php?id=7"));
        assertEquals("https://alice.portal.example/shop/coupon.php?id=7", web.getLastLoadedUrl());
        page.scanQrCode();
        scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://alice.portal.example/shop/coupon.php?id=8"));
        // Both https and http scan results are loaded exactly as scanned.
        assertEquals("http://alice.portal.example/shop/coupon.php?id=8", web.getLastLoadedUrl());
    }

    @Test
    public void certificateErrorsLocationAndFileAccessStayWithTheUser() {
        open();
        WebView view = main.findViewById(R.id.web_page_web_view);
        List<String> answers = new ArrayList<>();
        // Records which of the handler's methods the screen calls, in order.
        SslErrorHandler tls = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        web.getWebViewClient().onReceivedSslError(view, tls,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://alice.portal.example/"));
        // Pressing the dialog's positive button still leads to cancel(), as the assertion expects;
        // proceed() is never called.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> !answers.isEmpty());
        assertEquals(Arrays.asList("cancel"), answers);

        // the location: only when the user allows it
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow));
        // The prompt has not been answered yet, so answers still holds only the earlier "cancel".
        assertEquals(1, answers.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the answer", () -> answers.size() == 2);
        // The negative button answers the prompt with allow set to false for that origin.
        assertEquals("https://maps.example false", answers.get(1));

        WebSettings settings = view.getSettings();
        // File pages may not reach other files or origins, and mixed content is never allowed.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void reqTalkOpensTheChatWithThatMember() {
        open();
        // The member is named by site id; the started intent carries that member's user id and
        // site id in "users".
        page.reqTalk("bob");
        Intent talk = waitForStarted(main);
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<TalkDatabaseHelper.User> users = (ArrayList<TalkDatabaseHelper.User>) talk.getSerializableExtra("users");
        assertEquals("sp0000000002", users.get(0).userid);
        assertEquals("bob", users.get(0).siteid);
        // threadId -1 is sent for this new chat.
        assertEquals(-1, talk.getLongExtra("threadId", 0));
    }

    @Test
    public void chatListStoresOwnUserThenOpensTalk() {
        open();
        page.showChattingList();
        Intent talk = waitForStarted(main);
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        TalkDatabaseHelper.User me = TalkDatabaseHelper.getInstance(context).queryUserByUserid("sp0000000001");
        assertEquals("alice", me.siteid);
        assertEquals("alice.png", me.profilePhoto);
        assertEquals(4, (int) me.type); // the update pass of a fresh install keeps the own row's type
    }

    @Test
    public void smallCallsRunFromTheBridgeThread() throws Exception {
        open();
        // A launcher activity is registered for another package so executeApp has an app to start.
        ComponentName shop = new ComponentName("com.example.shop", "com.example.shop.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(shop);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(shop, launcher);
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // All five calls run on a thread other than the main one. Any exception is captured and
        // must be null afterwards.
        Thread bridge = new Thread(() -> {
            try {
                page.copyToClipboardText("010-1234-5678");
                page.executeApp("com.example.shop", "MainActivity", "phone", "01000000001");
                page.runGooglePlayStoreSettings();
                page.showSavingAd("adsync");
                page.openDlg("Notice", "Closed today");
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        bridge.start();
        waitFor("the bridge calls", () -> !bridge.isAlive());
        assertNull(failed.get());
        ClipboardManager cm = (ClipboardManager) context.getSystemService(ClipboardManager.class);
        assertEquals("010-1234-5678", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Intent store = shadowOf(main).getNextStartedActivity(); // the latest first
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, store.getAction());
        // The store call opens the application-details settings for the com.android.vending
        // package.
        assertEquals("package:com.android.vending", store.getDataString());
        Intent app = shadowOf(main).getNextStartedActivity();
        // executeApp's second argument is joined to the package to form the class name of the
        // started component.
        assertEquals("com.example.shop/com.example.shop.MainActivity", app.getComponent().flattenToString());
        assertEquals("01000000001", app.getStringExtra("phone"));
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Closed today"));
        // One of the shown dialogs carries the app's name.
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d ->
                texts(d.getWindow().getDecorView()).contains(main.getString(R.string.app_name))));
        // a component that is no launcher entry is not started
        page.executeApp(context.getPackageName(), "talk.TalkActivity", "threadId", "7");
        assertNull(shadowOf(main).getNextStartedActivity());
        // the ad SDK's package observer is registered for installs
        assertFalse(context.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.shop")), 0).isEmpty());
    }

    @Test
    public void pageLinksOpenTheirApps() {
        open();
        WebView view = main.findViewById(R.id.web_page_web_view);
        WebViewClient client = web.getWebViewClient();
        // A true return means the WebView does not load the link itself; instead, the screen
        // starts an app.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:01000000002"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.shop"));
        Intent market = shadowOf(main).getNextStartedActivity();
        // A market link is started with CATEGORY_BROWSABLE and keeps its address unchanged.
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("market://details?id=com.example.shop", market.getDataString());
        // With the "intent:" prefix removed, the remaining market address is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent:market://details?id=com.example.shop"));
        assertEquals("market://details?id=com.example.shop", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://details?id=com.example.shop#Intent;scheme=market;package=com.android.vending;end"));
        assertEquals("market://details?id=com.example.shop", shadowOf(main).getNextStartedActivity().getDataString());
        // An https portal link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://alice.portal.example/board/list.php"));
    }
}
