/*
 * Runs the screen for one chat thread. It loads the thread's talks from the local talk database
 * into a list and lets the user send text, emoticons, photos, camera shots, videos or shared
 * content, each as a talk request submitted through the base activity. A thread can exist only
 * locally, with threadId -1 and a clientThreadId row id, until the reply to its first send carries
 * the server id. onSubmit then rewrites the thread row, moves the temporary image folder and
 * re-points queued uploads. Text sends run in parallel up to a cap, while image and video uploads
 * run one at a time from their queues, the next started from onSubmit. updateViewReal requeries
 * the cursor; the send, delete and reply handlers call it afterwards.
 */
package so1.sp.smartportal13.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * Serves as click and long-click listener both for its own buttons and for list rows built by the
 * shared talk adapter. The row handlers read the TalkDatabaseHelper.Talk stored in the clicked
 * view's tag.
 */
public class ThreadsTalkActivity extends BaseTalkActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "ThreadsTalkActivity";
    /**
     * Dialog id passed to showDialog by onFailedTalk and matched in onCreateDialog; it builds the
     * resend-or-delete dialog for a failed talk.
     */
    public static final int DLG_FAILED_SMS = 1;
    public static final int DLG_TALK_POPUP = 2;
    /**
     * Row count the talk list starts with (listCnt) and grows by each time the user scrolls to the
     * top and more rows are loaded.
     */
    public static final long INC_LIST_CNT = 50;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each
     * screen's result is read by the matching case.
     */
    final int REQ_DELETE = 13234;
    final int REQ_SETTING = 13235;
    final int REQ_SEL_IMGS = 13236;
    final int REQ_CAMERA = 13237;
    final int REQ_GALLERY = 13238;
    final int REQ_SEL_VDOS = 13239;

    final int DIALOG_RESEND = 0;
    final int DIALOG_DELETE = 1;

    /**
     * EMO_INDEX is set as the view id of the built-in emoticon tab and matched in onClick. The two
     * EMO_ADD values are tags of add items that procEmoAddItem switches on.
     */
    final int EMO_INDEX = 655325;
    final int EMO_ADD_INDEX = 652325;
    final int EMO_ADD_DEFAULT = 652324;

    EmoSliderAdapter emoViewPagerAdapter;
    ViewPager emoViewPager;

    TextView strId;
    EditText inputTalk;
    ListView talkList;
    Button btnDelete;
    ImageButton btnSelImg;
    ImageButton btnEmo;
    Button btnSend;
    ImageButton btnMore;

    LinearLayout layoutEmoBtns;
    LinearLayout layoutEmoAdd;

    ImageView emoPngPreview;
    GifView emoPreview;
    RelativeLayout layoutEmoPreview;

    /**
     * name, nickname and userid are rebuilt by refreshTalkJoinUserData from the members other than
     * sender. name and nickname are joined with commas, userid with "|", and the send methods
     * split userid on "|" to count unread receivers. sender is the logged-in user id read from
     * settings.
     */
    String name, nickname, sender, userid;
    ArrayList<TalkDatabaseHelper.User> users;
    /**
     * The talk most recently built by a send method. onSubmit reads its date and body for the
     * thread summary, and updateViewWithSendReadTalk fills it from the cursor while it is null.
     */
    TalkDatabaseHelper.Talk lastSendTalk;
    /**
     * Local copy of the thread row. onResume and onPause use its recentTalk as the unsent draft,
     * and isGroup reads its isGroup flag.
     */
    TalkDatabaseHelper.Thread curThread = null;

    ArrayList<ImageButton> emoBtns = new ArrayList<>();

    /**
     * Static, so every call to getImgThreadFolder or getMovThreadFolder, from any thread,
     * overwrites them; they hold the relative path of the folder computed last.
     */
    public static String imgThreadFolder = "";
    public static String movThreadFolder = "";
    /**
     * Owned by this activity. updateViewReal and the scroll listener close the previous cursor
     * before replacing it, and onDestroy closes the last one.
     */
    Cursor cursor = null;
    long lastTalkId = -1;
    String senderName;
    /**
     * True from the end of onCreate until the first onResume has run, so the first refresh scrolls
     * to the newest talk and later resumes keep the scroll position.
     */
    boolean doLastScroll;
    /**
     * Local row id of this thread in the database. It stays -1 until a local thread row exists;
     * setClientThreadIfNeeds creates one on the first send.
     */
    long clientThreadId = -1;

    /**
     * The image and video queues keep the upload in flight at index 0 until onSubmit removes it.
     * That is why callers start an upload only when the queue size is exactly 1. reqTalkQue holds
     * only text talks waiting for a free slot, and parallelTalkCnt counts text sends in flight, up
     * to LIMIT_PARALLEL_TALK.
     */
    ArrayList<Client.Req> reqVideoQue = new ArrayList<>();
    ArrayList<Client.Req> reqImageQue = new ArrayList<>();
    ArrayList<Client.Req> reqTalkQue = new ArrayList<>();
    final int LIMIT_PARALLEL_TALK = 10;
    int parallelTalkCnt;

    /**
     * The file the camera app is told to write into. It is set by the camera button and read, then
     * dropped, when REQ_CAMERA returns.
     */
    File tmpPictureFile;

    DeleteThreadTalksActivity.TalkListAdapter talkAdapter = null;

    /**
     * Row limit passed to the thread queries. updateViewReal uses it as is, and the scroll
     * listener raises it by INC_LIST_CNT when a bigger query returns more rows.
     */
    long listCnt = INC_LIST_CNT;
    /**
     * Read from the intent extra. When true, the send bar and settings button are hidden and
     * updateViewWithSendReadTalk sends no read notice.
     */
    boolean behind = false;
    /**
     * Armed by onScroll while one of the first three rows is visible, and checked when scrolling
     * stops to decide whether to load older rows.
     */
    boolean doLoadData = false;

    /**
     * The emoticon tab currently drawn as selected. Its index in emoBtns decides which panel
     * toggleSelEmoLayout shows.
     */
    View lastSelectEmoBtn = null;

    /**
     * Deletes the files of image talks older than the cutoff, taking each path from column 0 of
     * queryImagesAtOlder. The database rows are left in place. The cutoff is 14 days before now,
     * with the hour, minute and millisecond fields set to zero.
     */
    void clearHistoryImages() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -14);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long cutoffDate = cal.getTimeInMillis();

        Cursor c = dbHelper.queryImagesAtOlder(cutoffDate);
        // moveToFirst returns false on an empty cursor, so nothing is deleted in that case, and
        // the cursor is closed either way.
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                File f = new File(c.getString(0));
                f.delete();
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Removes the thread by its server id: first its talks, member rows and thread row, then its
     * image folder under the app files dir and its video folder on external storage. Calling the
     * folder getters also overwrites the static folder fields.
     */
    public static void deleteThread(Context context, TalkDatabaseHelper dbHelper, long threadId) {
        dbHelper.deleteTalksByThreadId(threadId);
        dbHelper.deleteTalkJoinUserByThreadId(threadId);
        dbHelper.deleteThreadById(threadId);
        Utils.deleteRecursive(new File(ThreadsTalkActivity.getImgThreadFolder(context, "" + threadId)));
        Utils.deleteRecursive(new File(ThreadsTalkActivity.getMovThreadFolder(context, "" + threadId)));
    }

    /**
     * Only the image folder of the thread's client id, "tmp/<clientThreadId>", is removed here; no
     * video folder is touched.
     */
    public static void deleteThreadByClientThreadId(Context context, TalkDatabaseHelper dbHelper, long clientThreadId) {
        dbHelper.deleteTalksByClientThreadId(clientThreadId);
        dbHelper.deleteTalkJoinUserByClientThreadId(clientThreadId);
        dbHelper.deleteThreadByClientId(clientThreadId);
        Utils.deleteRecursive(new File(ThreadsTalkActivity.getImgThreadFolder(context, Constant.TALK_TMP_PREFIX + File.separator + clientThreadId)));
    }

    /**
     * Builds <files dir>/<TALK_IMG_PATH>/<threadId>. threadId is a string, so callers pass either
     * a server id such as "42" or TALK_TMP_PREFIX/<clientThreadId> for a thread not yet known to
     * the server.
     */
    public static String getImgThreadFolder(Context ctx, String threadId) {
        imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
        return ctx.getFilesDir().getAbsolutePath() + File.separator + imgThreadFolder;
    }

    /**
     * The file name is the send time formatted as an 18-character year-to-millisecond stamp
     * followed by ext; ext ".jpg" gives <stamp>.jpg in the thread's image folder. Callers that
     * copy several files in one batch add 10 ms per file so the names differ. Locale.KOREA fixes
     * the formatting locale.
     */
    public static String getImageFilePath(Context context, String ext, long date, String threadId) {
        String stime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.KOREA).format(new Date(date));
        String folder = getImgThreadFolder(context, threadId);
        String filename = stime + ext;
        return folder + File.separator + filename;
    }

    /**
     * Video folders live under the external storage root rather than the app files dir, at
     * <root>/<TALK_MOV_PATH>/<threadId>.
     */
    public static String getMovThreadFolder(Context ctx, String threadId) {
        movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + movThreadFolder;
    }

    /**
     * The send button shows only when the text has a non-whitespace character. For example, "  "
     * hides it and " hi " shows it; sendTalk later sends the trimmed text.
     */
    void showOrHideSendBtn() {
        if (inputTalk.length() > 0) {
            String trimmed = inputTalk.getText().toString().trim();
            if (trimmed.isEmpty()) {
                btnSend.setVisibility(View.GONE);
            } else {
                btnSend.setVisibility(View.VISIBLE);
            }
        } else {
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * The image and emoticon panels are shown one at a time. Opening one hides the other and
     * clears its button's selected state, and closing touches only its own panel.
     */
    void toggleSelImgLayout(boolean enable) {
        LinearLayout layoutSelImg = (LinearLayout) findViewById(R.id.sel_img_layout);

        if (enable) {
            LinearLayout layoutSelEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);
            layoutSelEmo.setVisibility(View.GONE);
            btnEmo.setSelected(false);

            layoutSelImg.setVisibility(View.VISIBLE);
            btnSelImg.setSelected(true);
        } else {
            layoutSelImg.setVisibility(View.GONE);
            btnSelImg.setSelected(false);
        }
    }

    void toggleSelEmoLayout(boolean enable) {
        LinearLayout layoutSelEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);

        if (enable) {
            LinearLayout layoutSelImg = (LinearLayout) findViewById(R.id.sel_img_layout);
            layoutSelImg.setVisibility(View.GONE);
            btnSelImg.setSelected(false);

            layoutSelEmo.setVisibility(View.VISIBLE);
            btnEmo.setSelected(true);

            // Index 0 of emoBtns is the built-in emoticon tab added in onCreate, so it shows the
            // emoticon pager. Any other selected tab shows the scroll parent of the add-item list
            // instead.
            if (emoBtns.indexOf(lastSelectEmoBtn) == 0) {
                emoViewPager.setVisibility(View.VISIBLE);
                View v = (View) layoutEmoAdd.getParent();
                v.setVisibility(View.GONE);
            } else {
                emoViewPager.setVisibility(View.GONE);
                View v = (View) layoutEmoAdd.getParent();
                v.setVisibility(View.VISIBLE);
            }
        } else {
            layoutSelEmo.setVisibility(View.GONE);
            btnEmo.setSelected(false);
        }
    }

    /**
     * The tag is set on the item in onCreate. EMO_ADD_DEFAULT opens EmoActivity. EMO_ADD_INDEX
     * runs the add-on package if it is installed, otherwise opens its store page through an
     * ACTION_VIEW intent, and then closes the emoticon panel. Any other tag does nothing.
     */
    void procEmoAddItem(View v) {
        int idx = (int) v.getTag();
        switch (idx) {
            case EMO_ADD_DEFAULT:
                startActivity(new Intent(ThreadsTalkActivity.this, EmoActivity.class));
                break;
            case EMO_ADD_INDEX:
                boolean isInstall = Utils.isInstalledPkg(this, Constant.MECON_PKG);
                if (isInstall) {
                    Utils.runAppFromPkg(this, Constant.MECON_PKG, null);
                } else {
                    String url = "market://details?id=" + Constant.MECON_PKG;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                LinearLayout layoutSelEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);
                layoutSelEmo.setVisibility(View.GONE);
                btnEmo.setSelected(false);
                break;
        }
    }

    /**
     * Moves the selected state from the previous tab to v, so only one emoticon tab is drawn as
     * selected.
     */
    void setLastSelectEmoBtn(View v) {
        if (lastSelectEmoBtn != null) {
            lastSelectEmoBtn.setSelected(false);
        }

        lastSelectEmoBtn = v;
        lastSelectEmoBtn.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The list row ids come from the shared adapter's row layouts, and
        // those views carry the row's Talk in their tag.
        switch (v.getId()) {
        case R.id.btn_emo:
            LinearLayout layoutSelEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);
            if (layoutSelEmo.getVisibility() == View.GONE) {
                Utils.hideKeyboard(inputTalk);
                toggleSelEmoLayout(true);
            } else {
                toggleSelEmoLayout(false);
            }
            break;
        case R.id.emo_pager_gallery_item:
            int index = (int) v.getTag();
            Log.d(TAG, "" + index);
            // The tag set by EmoGridAdapter is the absolute emoticon index (page * COLS +
            // position). It is kept on the send button and the character is inserted at the caret.
            btnSend.setTag(index);
            btnSend.setVisibility(View.VISIBLE);
            inputTalk.getText()
                    .insert(inputTalk.getSelectionStart(), emoViewPagerAdapter.emoticons.get(index));
            break;
        case R.id.btn_send:
            // While the emoticon preview is open, send posts the previewed emoticon file instead
            // of the typed text. The index is read from the send button's tag and indexes emos.
            if (layoutEmoPreview.getVisibility() == View.VISIBLE) {

                index = (int) v.getTag();
                // Folder rule repeated in every file path here: the server thread id when known,
                // otherwise TALK_TMP_PREFIX/<clientThreadId>, which onSubmit later moves into the
                // server id's folder.
                String path = "" + threadId;
                if (threadId == -1) {
                    path = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
                }
                System.out.println("folder =====> "+path);
                showProgress();
                // The extension is taken from the emoticon file name's last dot; "smile.emo" gives
                // ".emo".
                File f = new File(getImageFilePath(this,
                                emoViewPagerAdapter.emos.get(index).getName().substring(emoViewPagerAdapter.emos.get(index).getName().lastIndexOf(".")),
                                System.currentTimeMillis(), path));
                // The talk is queued only after the copy reports completion. If it is then the
                // only queued image, its upload starts here; otherwise onSubmit starts it when the
                // earlier ones finish.
                Utils.copyFileWithCompleteAction(emoViewPagerAdapter.emos.get(index), f, new Runnable() {
                    @Override
                    public void run() {

                        sendTalkWithFile(f, -1);
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }

                        emoPreview.stop();
                        layoutEmoPreview.setVisibility(View.GONE);
                        showOrHideSendBtn();
                        hideProgress();
                    }
                });
            } else {
                // sendTalk with -1 inserts a new talk row; resendTalk passes an existing row id
                // instead.
                String msg = inputTalk.getText().toString().trim();
                sendTalk(msg, -1);
            }
            break;
        case R.id.btn_close_preview:
            emoPreview.stop();
            layoutEmoPreview.setVisibility(View.GONE);
            showOrHideSendBtn();
            break;
        case R.id.str_id:
            // Tapping the title closes the screen and cancels this thread's notification.
            finishWithCancelPush();
            break;
        case R.id.btn_sel_img:
            LinearLayout layoutSelImg = (LinearLayout) findViewById(R.id.sel_img_layout);
            if (layoutSelImg.getVisibility() == View.GONE) {
                Utils.hideKeyboard(inputTalk);
                toggleSelImgLayout(true);
            } else {
                toggleSelImgLayout(false);
            }
            break;
        case R.id.btn_gallery:
            startActivityForResult(new Intent(this, TalkAlbumActivity.class), REQ_SEL_IMGS);
            break;
        case R.id.btn_camera:
            //사진 찍기 위한 activity 실행
            if (Build.VERSION.SDK_INT >= 23) {
                tmpPictureFile = Utils.openCamera(this, REQ_CAMERA);
            } else {
                tmpPictureFile = Utils.callCamera(this, REQ_CAMERA);
            }
            break;
        case R.id.btn_mov:
            selectVideo();
            break;
        case R.id.btn_more:
            Intent intent = new Intent(this, ThreadTalkSettingActivity.class);
            intent.putExtra("threadId", threadId);
            startActivityForResult(intent, REQ_SETTING);
            break;
        case R.id.btn_delete:
            intent = new Intent(this, DeleteThreadTalksActivity.class);
            intent.putExtra("threadId", threadId);
            startActivityForResult(intent, REQ_DELETE);
            break;
        case R.id.btn_add_emo:
            setLastSelectEmoBtn(v);
            emoViewPager.setVisibility(View.GONE);
            View emoAddScroll = (View) layoutEmoAdd.getParent();
            emoAddScroll.setVisibility(View.VISIBLE);
            break;
        case EMO_INDEX:
            setLastSelectEmoBtn(v);
            emoViewPager.setVisibility(View.VISIBLE);
            emoAddScroll = (View) layoutEmoAdd.getParent();
            emoAddScroll.setVisibility(View.GONE);
            break;
        case R.id.emo_add_item:
            procEmoAddItem(v);
            break;
        case R.id.talk_in_nonread:
        case R.id.talk_out_nonread:
            onNonReadTalk((TalkDatabaseHelper.Talk) v.getTag());
            break;
        case R.id.talk_outbox_img:
        case R.id.talk_outbox_img_gif:
        case R.id.talk_inbox_img:
        case R.id.talk_inbox_img_gif:
            TalkDatabaseHelper.Talk talk = (TalkDatabaseHelper.Talk) v.getTag();
            Utils.Logging(talk.path);
            // Type 3 is an image talk and type 4 a video talk. An image opens the slider with only
            // the file name; the slider gets the folder from the two thread ids passed with it.
            if (talk.type == 3) {
                if (talk.path.endsWith("emo")) {
                    Utils.Logging("emo");
                    updateView();
                } else {
                    Utils.Logging("image");
                    Intent i = new Intent(ThreadsTalkActivity.this, ImageSliderActivity.class);
                    i.putExtra("threadId", threadId);
                    i.putExtra("clientThreadId", clientThreadId);
                    i.putExtra("fileName", talk.path.substring(talk.path.lastIndexOf(File.separator) + 1));
                    startActivityForResult(i, REQ_GALLERY);
                }
            } else if (talk.type == 4) {
                Utils.Logging("uri : " + Uri.fromFile(new File(talk.path)));
                Utils.Logging("path : " + talk.path);
                System.out.println(" uri ======> " + new File(talk.path));
                System.out.println(" path ======> " + talk.path);

                // On API 23 and up the video is handed to the viewer through the app's
                // "<package>.fileprovider" content URI with a read grant. Older versions pass a
                // plain file URI.
                if (Build.VERSION.SDK_INT >= 23) {
                    Uri movieURI = FileProvider.getUriForFile(this, Utils.getAppPackageName(this) + ".fileprovider", new File(talk.path));
                    System.out.println(" uri ======> " + movieURI);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    viewIntent.setDataAndType(movieURI, "video/*");
                    startActivity(viewIntent);

                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.fromFile(new File(talk.path)), "video/*");
                    startActivity(viewIntent);
                }
            }
            break;

        case R.id.photo:
            Intent i = new Intent(this, DetailUserActivity.class);
            talk = (TalkDatabaseHelper.Talk) v.getTag();
            TalkDatabaseHelper.User user = dbHelper.queryUserByUserid(talk.strId);
            i.putExtra("user", user);
            // hideChat is true for a one-to-one thread, where the detail screen's chat action
            // would lead back to this same conversation.
            i.putExtra("hideChat", !isGroup());
            startActivity(i);
            break;
        case R.id.failed:
            onFailedTalk((TalkDatabaseHelper.Talk) v.getTag());
            break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Results are matched by request code; RESULT codes from the app's own screens use small
        // integers such as 1, 2 and 3.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // There is no break here, so REQ_DELETE continues into the REQ_GALLERY handling. A result
        // code of 1 from either screen deletes the whole thread and closes this screen.
        case REQ_DELETE:
            Log.d("SmartPortal", TAG + ", onActivityResult, REQ_DELETE, resultCode:" + resultCode);
            talkAdapter.removeImgsByIds();
        case REQ_GALLERY:
            switch (resultCode) {
            case 1:
                deleteThread(this, dbHelper, threadId);
                finishWithCancelPush();
                break;
            }
            break;
        // Settings result codes: 1 reloads the members, 2 leaves the thread and 3 deletes it. On
        // leave, a group thread also sends an exit request and closes when onSubmit gets its
        // reply, while a one-to-one thread closes at once.
        case REQ_SETTING:
            switch (resultCode) {
            case 1:
                updateTalkJoinUser();
                break;
            case 2:
                deleteThread(this, dbHelper, threadId);
                if (isGroup()) {
                    //leave group chatting room
                    Client.ReqExitGroupTalk req = new Client.ReqExitGroupTalk();
                    req.userid = req.sender = sender;
                    req.threadId = threadId;
                    startSubmit(req);
                } else {
                    finishWithCancelPush();
                }
                break;
            case 3:
                deleteThread(this, dbHelper, threadId);
                finishWithCancelPush();
                break;
            }
            break;
        case REQ_SEL_IMGS:
            // The album screen reports success with RESULT_FIRST_USER and sends its picks in the
            // "files" extra.
            if (resultCode != RESULT_FIRST_USER) {
                break;
            }
            // Uploads already queued mean one is in flight; onSubmit starts the next when it ends.
            int queued = reqImageQue.size();
            try {
                ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("files");

                long now = System.currentTimeMillis();

                System.out.println("threadsTalkActivity onActivityResult ====="+">"+" ");
                // Each picked file is copied to a stamped name, with now raised by 10 ms per file.
                // Three files picked at time t become stamps t, t+10 and t+20, so none overwrites
                // another.
                for (final File f : files) {
                    String name = f.getName();
                    String path = "" + threadId;
                    if (threadId == -1) {
                        path = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
                    }

                    final File sendFile = new File(getImageFilePath(this, name.substring(name
                            .lastIndexOf(".")), now, path));
                    System.out.println("threadsTalkActivity folder =======> "+path);
                    System.out.println("threadsTalkActivity sendFile =======> "+sendFile.getPath());
                    System.out.println("threadsTalkActivity sendFile =======> "+getFilesDir().getAbsolutePath()
                            + File.separator + Constant.TALK_IMG_PATH + File.separator);
                    now += 10;

                    Utils.copyBitmapFileWithCompleteAction(f, sendFile, new Runnable() {

                        @Override
                        public void run() {
                            sendTalkWithFile(sendFile, -1);
                        }
                    });

                    Thread.sleep(100);
                    Log.i("SmartPortal", TAG + ", onActivityResult, REQ_SEL_IMGS,src file:" + name + ", f:"
                            + sendFile.getName());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            toggleSelImgLayout(false);
            // The upload queue is started once, after the whole batch, if this batch queued
            // anything and no upload was in flight before it.
            if (queued == 0 && reqImageQue.size() > 0) {
                startSubmitWithoutProgress(reqImageQue.get(0));
            }
            updateViewReal(true);
            break;
        case REQ_CAMERA:
            // Any result other than RESULT_OK drops the pending camera file.
            if (resultCode != RESULT_OK) {
                tmpPictureFile = null;
                break;
            }
            long now = System.currentTimeMillis();
            final File pictureFile = tmpPictureFile;
            // Without a camera target file there is nothing to copy, so the result is ignored.
            if (tmpPictureFile == null) {
                break;
            }
            String name = pictureFile.getName();
            String path = "" + threadId;
            if (threadId == -1) {
                path = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
            }

            final File sendFile = new File(getImageFilePath(this, name.substring(name
                    .lastIndexOf(".")), now, path));
            Utils.copyBitmapFileWithCompleteAction(pictureFile, sendFile, new Runnable() {

                @Override
                public void run() {
                    sendTalkWithFile(sendFile, -1);
                }
            });

            toggleSelImgLayout(false);
            // Starts the upload here only if the queue holds exactly one request. A copy that
            // completes later queues its talk without starting it.
            if (reqImageQue.size() == 1) {
                startSubmitWithoutProgress(reqImageQue.get(0));
            }
            updateViewReal(true);
            break;
        case REQ_SEL_VDOS:
            // A cancelled pick returns no data, so nothing is sent.
            if (data == null) {
                break;
            }

            Uri selectedImageUri = data.getData();

            // The picked content URI is turned into a file path through its "_data" column by
            // getPathFromUri.
            String selPath = getPathFromUri(selectedImageUri);

            ThumbnailUtils.createVideoThumbnail(selPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

            final File videoFile = new File(selPath);
            long selFileSize = videoFile.length();
            // Size limits on the picked video: 0 bytes and over 100,000,000 bytes are refused with
            // a popup. For example, a 150,000,000-byte file is refused and a 90,000,000-byte file
            // goes on.
            if (selFileSize < 1) {
                Utils.showPopupMsgWithAction(this, -1, R.string.sel_img_mov, R.string.file_size_zero, android.R.color.black, null)
                        .show();
                break;
            }
            if (selFileSize > 100000000) {

                Utils.showPopupMsgWithAction(this, -1, R.string.sel_img_mov, R.string.file_size_100, android.R.color.black, null)
                        .show();
                break;
            }

            now = System.currentTimeMillis();
            try {
                name = videoFile.getName();
                path = "" + threadId;
                if (threadId == -1) {
                    path = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
                }

                final File movFile = new File(getImageFilePath(this, name.substring(name
                        .lastIndexOf(".")), now, path));
                // The talk is sent with the picked videoFile itself. movFile supplies only the name
                // passed to the copy helper.
                Utils.copyMovieFileWithCompleteAction(movFile, new Runnable() {

                    @Override
                    public void run() {
                        sendTalkWithVideoFile(videoFile, -1);
                    }
                });
                Thread.sleep(100);
                Log.d("SmartPortal", TAG + ", onActivityResult, REQ_SEL_IMGS,src file:" + name + ", f:"
                        + movFile.getName());
                toggleSelImgLayout(false);
                // As with images, the upload starts here only when this video is the only one
                // queued.
                if (reqVideoQue.size() == 1) {
                    startSubmitWithoutProgress(reqVideoQue.get(0));
                }
                updateViewReal(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Sends content handed in by a share intent. A stream is resolved to a file path, refused if
     * it lies in the app's data dir, copied into the thread's image folder and queued; text is
     * sent as a text talk. Runs from onCreate, or from onSubmit once a new one-to-one thread has
     * its server id.
     */
    void sendShareTalkIfExist() {
        if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            // A content:// stream is read through its "_data" column, as the video picker does.
            String path = "content".equals(uri.getScheme()) ? getPathFromUri(uri) : uri.getPath();
            // A shared path pointing into the app's private data is not copied or sent.
            if (isInsideAppDataDir(new File(path))) {
                Log.e("SmartPortal", TAG + ", shared stream refers to app data");
                return;
            }
            // The extension comes from the file's own name; a name without a dot gives none.
            String ext = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
            String folderName = "" + threadId;
            if (threadId == -1) {
                folderName = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
            }
            final File sendFile = new File(getImageFilePath(this, ext, System.currentTimeMillis(), folderName));

            final File f = new File(path);
            // The MIME type is looked up from the file path, and the branches below test it by
            // substring.
            String mime = Utils.getMimeType(f.getAbsolutePath());
            // The MIME type picks the copy helper. png and jpeg go through the bitmap copy, mp4
            // through the movie copy, which writes nothing, so the shared file itself is sent (as
            // the video picker does), and anything else is copied as-is.
            if (mime.contains("png") || mime.contains("jpg") || mime.contains("jpeg")) {
                Utils.copyBitmapFileWithCompleteAction(f, sendFile, new Runnable() {

                    @Override
                    public void run() {
                        sendTalkWithFile(sendFile, -1);
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }
                    }
                });
            } else if (mime.contains("mp4")) {
                Utils.copyMovieFileWithCompleteAction(f, new Runnable() {


                    @Override
                    public void run() {
                        sendTalkWithVideoFile(f, -1);
                        if (reqVideoQue.size() == 1) {
                            startSubmitWithoutProgress(reqVideoQue.get(0));
                        }
                    }
                });
            } else {
                Utils.copyFileWithCompleteAction(f, sendFile, new Runnable() {

                    @Override
                    public void run() {
                        sendTalkWithFile(sendFile, -1);
                        if (reqImageQue.size() == 1) {
                            startSubmitWithoutProgress(reqImageQue.get(0));
                        }
                    }
                });
            }

            // Refreshes at once; a talk whose copy has not completed yet appears on the next
            // refresh.
            updateViewReal(true);
        } else if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            final String msg = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            sendTalk(msg, -1);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the test.
     * Requiring the separator after dataDir keeps a sibling such as "/a/bc" from matching "/a/b".
     * A path that cannot be resolved counts as inside, so it is refused.
     */
    private boolean isInsideAppDataDir(File f) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = f.getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_talk);

        dbHelper = TalkDatabaseHelper.getInstance(this);

        Intent i = getIntent();
        // -1 means the thread has no server id yet; clientThreadId is then the only way to find
        // its local row.
        threadId = i.getLongExtra("threadId", -1);
        Utils.Logging("threadid : " + threadId);
        clientThreadId = i.getLongExtra("clientThreadId", -1);
        users = (ArrayList<TalkDatabaseHelper.User>) i.getSerializableExtra("users");
        Log.i("users", "users, users:" + users);
        Log.d("SmartPortal", "ThreadTalkActivity, threadId:" + threadId + ", clientThreadId:" + clientThreadId);
        Log.e("SmartPortal", "ThreadTalkActivity Oncreate");


        // For a thread the server knows, the image and video folders are made if missing and the
        // row is loaded by server id. That row's clientId becomes clientThreadId; if it is not
        // found, the row is looked up by the client id from the intent.
        if (threadId != -1) {
            // 스레드 폴더 있는지 찾아서 없으면 만들어줌.
            imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, imgThreadFolder);

            movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, movThreadFolder);

            String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            String folder = externalRootPath + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId;

            Utils.createFolderInExternal(this, folder);


            curThread = dbHelper.queryThreadById(threadId);
            if (curThread != null) {
                clientThreadId = curThread.clientId;
            } else if (clientThreadId != -1) {
                curThread = dbHelper.queryThreadByClientId(clientThreadId);
            }

            // Members come from the intent when given, otherwise from the thread's member rows in
            // the database.
            if (users == null) {
                users = dbHelper.queryUsersByThreadId(threadId, -1);
            }

            clearHistoryImages();
        } else {
            // Local-only thread: its temporary image folder is made and its row and members are
            // read by client id. With neither id there is no row to read.
            if (clientThreadId != -1) {
                Utils.createFolderInFiles(this, Constant.TALK_IMG_PATH + File.separator + Constant.TALK_TMP_PREFIX + File.separator + clientThreadId);
                curThread = dbHelper.queryThreadByClientId(clientThreadId);
                if (users == null) {
                    users = dbHelper.queryUsersByClientThreadId(clientThreadId);
                }
                clearHistoryImages();
            }
        }

        // A thread with no members cannot be shown or sent to, so the screen closes.
        if ((users == null) || (users.size() == 0)) {
            Log.e("SmartPortal", TAG + ", no user data");
            finishWithCancelPush();
            return;
        }

        behind = getIntent().getBooleanExtra("behind", false);

        // 기존 채팅방의 채팅 내용이 없는 채팅방에서 사진 전송시 폴더를 생성해 준다.
        if (clientThreadId == -1) {
            // This branch runs only when clientThreadId is -1, so the folder made is "tmp/-1" in the
            // image folder, where getImageFilePath puts the files.
            String path = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
            Utils.createFolderInFiles(this, Constant.TALK_IMG_PATH + File.separator + path);
        }

        // The logged-in user's id, from the app settings. Its stored user row supplies senderName
        // for the group invite message.
        sender = AbSetting.getString(this, "userid");
        if (sender != null) {
            TalkDatabaseHelper.User user = dbHelper.queryUserByUserid(sender);
            if (user != null) {
                senderName = user.name;
            }
        }

        // A new one-to-one thread (no server id, two members) first asks the server for the
        // receiver's id, and shared content waits for that reply. onSubmit's ReqGetReceiverID case
        // then calls sendShareTalkIfExist.
        boolean send = true;
        if ((threadId == -1) && (users.size() == 2)) {
            Client.ReqGetReceiverID req = new Client.ReqGetReceiverID();
            req.sender = sender;

            // The request names the site id of the one member who is not the sender.
            for (TalkDatabaseHelper.User user : users) {
                if (!user.userid.equals(sender)) {
                    req.siteID = user.siteid;
                    startSubmit(req);
                    break;
                }
            }
            send = false;
        }

        // With one member, the sender's own user row is added so the list holds both sides.
        if (users.size() == 1) {
            users.add(dbHelper.queryUserByUserid(sender));
        }

        // A two-member thread that includes the admin user hides the send bar, so that thread is
        // read-only.
        if (users.size() == 2) {
            System.out.println("threads users size ======> "+users.size());
            for (TalkDatabaseHelper.User user : users) {
                if (user!=null && user.userid.equals(Constant.ADMIN_SOCO)) {
                    View sendTalkLayout = findViewById(R.id.send_talk);
                    sendTalkLayout.setVisibility(View.GONE);
                    break;
                }
            }
        }

        strId = (TextView) findViewById(R.id.str_id);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnSelImg = (ImageButton) findViewById(R.id.btn_sel_img);
        btnEmo = (ImageButton) findViewById(R.id.btn_emo);
        inputTalk = (EditText) findViewById(R.id.input_talk);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnMore = (ImageButton) findViewById(R.id.btn_more);
        // Stays disabled until updateViewReal finds rows for a thread that has a server id.
        btnMore.setEnabled(false);

        findViewById(R.id.btn_close_preview).setOnClickListener(this);
        emoViewPager = (ViewPager) findViewById(R.id.pager);
        emoViewPagerAdapter = new EmoSliderAdapter();
        emoViewPager.setAdapter(emoViewPagerAdapter);

        if (behind) {
            View v = findViewById(R.id.send_talk);
            v.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
        }

        // The built-in emoticon tab is made in code, 40dp wide. It is put at index 0 of both
        // emoBtns and the tab layout and selected, which makes toggleSelEmoLayout show the pager
        // first.
        layoutEmoBtns = (LinearLayout) findViewById(R.id.emo_btn_layout);
        ImageButton emoTab = new ImageButton(this);
        emoTab.setImageResource(R.drawable.button_emo);
        emoTab.setBackgroundColor(Color.TRANSPARENT);
        emoTab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emoTab.setLayoutParams(new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(40, this), ViewGroup.LayoutParams.MATCH_PARENT));
        emoTab.setId(EMO_INDEX);

        emoTab.setOnClickListener(this);
        setLastSelectEmoBtn(emoTab);
        emoBtns.add(0, emoTab);
        layoutEmoBtns.addView(emoTab, 0);

        layoutEmoAdd = (LinearLayout) findViewById(R.id.emo_add_layout);
        String meconTitle = getString(R.string.mecon_title);

        // The add item's label reads "free install" normally, or "run" when the add-on package is
        // already installed.
        String priceText = getString(R.string.free) + " " + getString(R.string.install);

        boolean isInstalled = Utils.isInstalledPkg(this, Constant.MECON_PKG);
        if (isInstalled) {
            priceText = getString(R.string.run);
        }

        View emoAddItem = View.inflate(this, R.layout.emo_add_item, null);
        emoAddItem.setTag(EMO_ADD_INDEX);
        emoAddItem.setOnClickListener(this);
        ImageView ivEmoAdd = (ImageView) emoAddItem.findViewById(R.id.emo_add_img);
        TextView tvEmoAddTitle = (TextView) emoAddItem.findViewById(R.id.emo_add_title);
        TextView tvEmoAddPrice = (TextView) emoAddItem.findViewById(R.id.emo_add_price);
        ivEmoAdd.setImageResource(R.drawable.mecon_ic);
        tvEmoAddTitle.setText(meconTitle);
        tvEmoAddPrice.setText(priceText);
        layoutEmoAdd.addView(emoAddItem);

        emoPreview = (GifView) findViewById(R.id.emo_preview);
        emoPngPreview = (ImageView) findViewById(R.id.emo_png_preview);
        layoutEmoPreview = (RelativeLayout) findViewById(R.id.emo_preview_layout);

        strId.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelImg.setOnClickListener(this);
        btnEmo.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_mov).setOnClickListener(this);
        findViewById(R.id.btn_add_emo).setOnClickListener(this);

        // The adapter starts with no cursor; updateViewReal supplies one, first from onResume.
        talkAdapter = new DeleteThreadTalksActivity.TalkListAdapter(this, cursor, this, this, false);
        talkList = (ListView) findViewById(R.id.talk_list);

        // Members are refreshed, and unknown ones stored, before the adapter is given the list, so
        // the adapter sees their stored types and photos.
        refreshTalkJoinUserData(true);
        talkAdapter.setThreadUsers(users);
        talkList.setAdapter(talkAdapter);
        talkList.setDivider(null);
        talkList.setScrollingCacheEnabled(false);
        talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (doLoadData && scrollState == SCROLL_STATE_IDLE) {
                    System.out.println("threadTalkActivity  =====> ");
                    // When scrolling stops near the top, the list is requeried with INC_LIST_CNT
                    // (50) more rows. The cursor is swapped only if the row count changed; otherwise
                    // the new one is closed.
                    // The query source is picked as updateViewReal picks it: the server id, then the
                    // client id, and with neither, no rows.
                    Cursor newCursor = threadId != -1 ? dbHelper.queryTalksByThreadId(threadId, INC_LIST_CNT + listCnt)
                            : clientThreadId != -1 ? dbHelper.queryTalksByClientThreadId(clientThreadId, INC_LIST_CNT + listCnt)
                            : dbHelper.queryTalksByLast();
                    int oldCount = cursor.getCount();
                    int newCount = newCursor.getCount();
                    if (newCount != oldCount) {
                        cursor.close();
                        cursor = newCursor;
                        listCnt += INC_LIST_CNT;
                        talkAdapter.changeCursor(cursor);
                        doLoadData = false;
                        // The selection keeps the old top row in place. For example, going from 50
                        // to 100 rows selects row 50, which was row 0 before the load.
                        talkList.setSelection(newCount - oldCount);
                    } else {
                        newCursor.close();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Arms loading while one of the first three rows is visible; scrolling further
                // down disarms it.
                if (firstVisibleItem < 3) {
                    doLoadData = true;
                } else {
                    doLoadData = false;
                }
            }
        });

        // A group shows a colored title with the member count; a one-to-one thread shows the
        // joined names built by refreshTalkJoinUserData.
        if (isGroup()) {
            strId.setText(Utils.getColoredTitle(this, R.string.group_chatting, R.color.color_1,
                    R.string.talk_sub_title, R.color.talk_cnt_color, users.size()));
        } else {
            strId.setText(name);
        }

        inputTalk.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showOrHideSendBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Touching the input closes both panels and the preview. It returns false so the EditText
        // still handles the touch and can take focus and the keyboard.
        inputTalk.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LinearLayout panel = (LinearLayout) findViewById(R.id.sel_img_layout);
                    panel.setVisibility(View.GONE);

                    panel = (LinearLayout) findViewById(R.id.sel_emo_layout);
                    panel.setVisibility(View.GONE);
                    layoutEmoPreview.setVisibility(View.GONE);

                    btnSelImg.setSelected(false);
                    btnEmo.setSelected(false);

                    emoPreview.stop();

                    showOrHideSendBtn();
                }
                return false;
            }
        });

        // The phone number is cached in the static Constant field on first use and reused
        // afterwards.
        if (Constant.phoneNumber == null) {
            Constant.phoneNumber = Utils.getPhoneNumber(this);
        }

        if (send) {
            sendShareTalkIfExist();
        }

        // Lets the first onResume refresh scroll to the newest talk; onResume clears it after that
        // first pass.
        doLastScroll = true;
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The same thread only cancels its notification and refreshes the list.
        long newThreadId = intent.getLongExtra("threadId", -1);
        if (threadId == newThreadId) {
            int pushId = AbSetting.getInt(this, "pushID");
            NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notiManager.cancel(pushId);
        } else {
            // Another thread needs its own members, receivers and client id, which onCreate reads
            // from the intent, so the screen is opened anew for it.
            finish();
            startActivity(intent);
            return;
        }
        threadId = newThreadId;
        updateViewReal(true);
    }

    void finishWithCancelPush() {
        Utils.cancelPushByThreadId(this, threadId);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the draft that onPause saved in the thread row.
        if (curThread != null) {
            inputTalk.setText(curThread.recentTalk);
        }

        // Clears the notification whose id is stored under "pushID" in the settings.
        int pushId = AbSetting.getInt(this, "pushID");
        NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notiManager.cancel(pushId);

        // Refreshes the list and, for a received talk newer than the stored last-read id, reports
        // it as read.
        updateViewWithSendReadTalk();
        doLastScroll = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the trimmed draft into the thread row, by server id when there is one and by
        // client id otherwise. The in-memory copy changes only if the database update succeeded.
        if (curThread != null) {
            String msg = inputTalk.getText().toString().trim();
            boolean ret = false;
            if (threadId != -1) {
                ret = dbHelper.updateThreadRecentTalk(msg, threadId);
                if (ret) {
                    curThread.recentTalk = msg;
                }
            } else {
                ret = dbHelper.updateThreadRecentTalkByClientId(msg, clientThreadId);
                if (ret) {
                    curThread.recentTalk = msg;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        // Clears the image-loading tasks kept in the talk adapter's static task map.
        Utils.clearImageLoaderTask(DeleteThreadTalksActivity.taskMap);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press closes one layer: the emoticon preview first, then the image panel, then
        // the emoticon panel. With none open, the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LinearLayout layoutSelImg = (LinearLayout) findViewById(R.id.sel_img_layout);
            LinearLayout layoutSelEmo = (LinearLayout) findViewById(R.id.sel_emo_layout);

            if (layoutEmoPreview.getVisibility() == View.VISIBLE) {
                emoPreview.stop();
                layoutEmoPreview.setVisibility(View.GONE);
                showOrHideSendBtn();
                return true;
            } else if (layoutSelImg.getVisibility() == View.VISIBLE) {
                toggleSelImgLayout(false);
                return true;
            } else if (layoutSelEmo.getVisibility() == View.VISIBLE) {
                toggleSelEmoLayout(false);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the server to withdraw a sent talk. The local row is deleted only when onSubmit gets a
     * successful reply.
     */
    void makeReqRemoveRecentTalk(TalkDatabaseHelper.Talk talk) {
        Client.ReqRemoveRecentTalk req = new Client.ReqRemoveRecentTalk();
        req.sender = sender;
        req.threadId = talk.threadId;
        req.id = talk.serverId;
        startSubmit(req);
    }

    /**
     * After confirmation, the talk's image or video file is deleted and then its row. The thread
     * summary is rebuilt from the newest remaining talk; if none remains, the whole thread is
     * deleted and the screen closes.
     */
    void deleteTalk(final TalkDatabaseHelper.Talk talk) {
        Utils.confirm(this, R.string.delete_talk, R.string.del_sel_talk, R.string.delete, new Runnable() {

            @Override
            public void run() {
                if (talk.type == 3) {
                    File f = new File(talk.path);
                    f.delete();
                } else if (talk.type == 4) {
                    File f = new File(talk.path);
                    f.delete();
                }

                dbHelper.deleteTalkById(talk.id);
                TalkDatabaseHelper.Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                if (lastTalk != null) {
                    TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                    thread.date = lastTalk.date;
                    // A file talk's body can be empty, so the summary then shows the image or
                    // video label, chosen by the deleted talk's type.
                    if (lastTalk.body.isEmpty()) {
                        if (talk.type == 3) {
                            thread.last = getString(R.string.sel_img_gallery);
                        } else if (talk.type == 4) {
                            thread.last = getString(R.string.sel_img_mov);
                        }
                    } else {
                        thread.last = lastTalk.body;
                    }
                    dbHelper.updateThread(thread, threadId);

                    updateViewReal(true);
                } else {
                    deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                    finishWithCancelPush();
                }
            }
        }).show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onLongClick(View v) {
        final TalkDatabaseHelper.Talk talk = (TalkDatabaseHelper.Talk) v.getTag();
        final ArrayList<String> funcList = new ArrayList<>();

        // Mode 2 marks talks this user sent, and type 1 text. The menus built are: sent text gives
        // copy, cancel, share, delete; sent file gives cancel, share, delete; received text gives
        // copy, share, delete; received file gives share, delete.
        if (talk.mode == 2) {
            if (talk.type == 1) {
                funcList.add(getString(R.string.copy_talk));
                funcList.add(getString(R.string.cancel_talk));
            } else {
                funcList.add(getString(R.string.cancel_talk));
            }
        } else {
            if (talk.type == 1) {
                funcList.add(getString(R.string.copy_talk));
            }

        }
        funcList.add(getString(R.string.share));
        funcList.add(getString(R.string.delete));

        // The Runnables are matched to menu rows by position, so each one checks mode and type
        // again to run the action of that row. A sent file's row 0 is cancel, for example, while a
        // received file's row 0 is share.
        Utils
            .showPopupListWithAction(this, R.string.select_work, -1, funcList, new Runnable[]{
                new Runnable() {
                    @Override
                    public void run() {
                        if (talk.mode == 2) {
                            if (talk.type == 1) {
                                Utils.copyToClipboardTextWithVib(ThreadsTalkActivity.this, talk.body,
                                    0, 200L);
                            } else {
                                makeReqRemoveRecentTalk(talk);
                            }
                        } else {
                            if (talk.type == 1) {
                                Utils.copyToClipboardTextWithVib(ThreadsTalkActivity.this, talk.body,
                                    0, 200L);
                            } else {
                                Utils.shareFile(ThreadsTalkActivity.this, talk.path, null);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (talk.mode == 2) {
                            if (talk.type == 1) {
                                makeReqRemoveRecentTalk(talk);
                            } else {
                                Utils.shareFile(ThreadsTalkActivity.this, talk.path, null);
                            }
                        } else {
                            if (talk.type == 1) {
                                Utils.shareText(ThreadsTalkActivity.this, talk.body);
                            } else {
                                deleteTalk(talk);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (talk.mode == 2) {
                            if (talk.type == 1) {
                                Utils.shareText(ThreadsTalkActivity.this, talk.body);
                            } else {
                                deleteTalk(talk);
                            }
                        } else {
                            if (talk.type == 1) {
                                deleteTalk(talk);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (talk.mode == 2 && talk.type == 1) {
                            deleteTalk(talk);
                        }
                    }
                },
            }).show();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        switch (id) {
        case DLG_FAILED_SMS:
            // Built anew each time, because onFailedTalk removes the cached dialog first, so the
            // Talk from args is the one just tapped.
            final TalkDatabaseHelper.Talk talk = args.getParcelable("talk");

            final AlertDialog dlg = (new AlertDialog.Builder(this)).create();

            LayoutInflater inflater = this.getLayoutInflater();
            View dialog = inflater.inflate(R.layout.dialog_list, null);
            dlg.setView(dialog);

            Utils.removeFrameOfCustomDialog(dlg, dialog);

            TextView text = (TextView) dialog.findViewById(R.id.title);
            text.setText(R.string.select_work);

            String[] items = new String[]{getString(R.string.resend_talk), getString(R.string.delete)};

            ListView list = (ListView) dialog.findViewById(R.id.list);
            list.setAdapter(new ArrayAdapter<>
                (this, R.layout.dialog_item, R.id.text, items));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // Row 0 resends the failed talk under its existing row id. Row 1 deletes it
                    // like deleteTalk, without asking, and stores the remaining newest talk in
                    // lastSendTalk.
                    if (position == 0) {//재시작
                        resendTalk(talk);
                    } else if (position == 1) {//삭제
                        if (talk.type == 3) {
                            File f = new File(talk.path);
                            f.delete();
                        }

                        if (talk.type == 4) {
                            File f = new File(talk.path);
                            f.delete();
                        }

                        dbHelper.deleteTalkById(talk.id);
                        lastSendTalk = dbHelper.queryTalkWhichLastInserted(threadId);
                        if (lastSendTalk == null) {
                            deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                            finishWithCancelPush();
                            return;
                        } else {
                            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                            thread.date = lastSendTalk.date;
                            if (lastSendTalk.body.isEmpty()) {
                                if (talk.type == 3) {
                                    thread.last = getString(R.string.sel_img_gallery);
                                } else if (talk.type == 4) {
                                    thread.last = getString(R.string.sel_img_mov);
                                }
                            } else {
                                thread.last = lastSendTalk.body;
                            }
                            dbHelper.updateThread(thread, threadId);

                            updateViewReal(true);
                        }
                    }
                    dlg.dismiss();
                }
            });

            TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setText(R.string.cancel);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dlg.cancel();
                }
            });
            return dlg;
        default:
            break;
        }
        return super.onCreateDialog(id, args);
    }

    void onNonReadTalk(TalkDatabaseHelper.Talk talk) {
        Intent i = new Intent(this, NonReadUsersActivity.class);

        // The non-read list screen gets the author id, the server thread id and the talk's server
        // id.
        i.putExtra("userid", talk.strId);
        i.putExtra("threadId", talk.threadId);
        i.putExtra("talkId", talk.serverId);

        startActivity(i);
    }

    void onFailedTalk(TalkDatabaseHelper.Talk talk) {
        Bundle args = new Bundle();
        args.putParcelable("talk", talk);
        // removeDialog drops the cached dialog so showDialog calls onCreateDialog again with the
        // new args.
        removeDialog(DLG_FAILED_SMS);
        showDialog(DLG_FAILED_SMS, args);
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res r) {
        Log.e("SmartPortal", "onSubmit, ");
        super.onSubmit(req, r);

        // On failure a send is marked status 3, the failed state the list shows; sends are status
        // 2 in flight and 1 once delivered. Its queue still advances, so one failed upload does
        // not stall the ones behind it.
        if (r.err != Client.ERR_SUCCESS) {
            Log.e("SmartPortal", "ThreadTalkActivity, submit url:" + req.getUrl());
            Log.e("SmartPortal", "ThreadTalkActivity, submit error:" + r.err);

            if (req instanceof Client.ReqSendTalk) {
                Client.ReqSendTalk reqSendTalk = (Client.ReqSendTalk) req;
                Client.ResSendTalk res = (Client.ResSendTalk) r;

                TalkDatabaseHelper.Talk t = new TalkDatabaseHelper.Talk();
                t.status = 3;
                dbHelper.updateTalk(t, reqSendTalk.clientId);

                if (reqSendTalk.type == 1) {
                    if (reqTalkQue.size() > 0) {
                        ((Client.ReqSendTalk) reqTalkQue.get(0)).threadId = threadId;
                        startSubmitParallelWithoutProgress(reqTalkQue.get(0));
                        // A text slot is either handed straight to the next waiting talk or freed
                        // by lowering parallelTalkCnt.
                        reqTalkQue.remove(0);
                    } else {
                        parallelTalkCnt--;
                    }
                } else if (reqSendTalk.type == 3) {
                    reqImageQue.remove(0);
                    if (reqImageQue.size() > 0) {
                        ((Client.ReqSendTalk) reqImageQue.get(0)).threadId = threadId;
                        startSubmitWithoutProgress(reqImageQue.get(0));
                    }
                } else if (reqSendTalk.type == 4) {
                    reqVideoQue.remove(0);
                    if (reqVideoQue.size() > 0) {
                        ((Client.ReqSendTalk) reqVideoQue.get(0)).threadId = threadId;
                        startSubmitWithoutProgress(reqVideoQue.get(0));
                    }
                }
                updateViewReal(true);
            } else if (req instanceof Client.ReqExitGroupTalk) {
                // A failed exit request still closes the screen, since the local thread was
                // already deleted.
                finishWithCancelPush();
            }
            return;
        }
        // The new one-to-one thread now has its server id. Its row is loaded, its folders are
        // made, and the share content held back in onCreate is sent.
        if (req instanceof Client.ReqGetReceiverID) {
            Client.ResGetReceiverID res = (Client.ResGetReceiverID) r;
            threadId = res.threadId;
            curThread = dbHelper.queryThreadById(threadId);
            imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, imgThreadFolder);
            movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
            Utils.createFolderInFiles(this, movThreadFolder);
            String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String folder = externalRootPath + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId;
            Utils.createFolderInExternal(this, folder);
            sendShareTalkIfExist();
        } else if (req instanceof Client.ReqSendTalk) {
            Client.ReqSendTalk reqSendTalk = (Client.ReqSendTalk) req;
            Client.ResSendTalk res = (Client.ResSendTalk) r;

            final TalkDatabaseHelper.Talk t = new TalkDatabaseHelper.Talk();

            // First reply for a thread known only locally. The reply's server thread id is written
            // into the row found by client id, along with the summary and group flag, and the
            // server id's folders are made.
            if (reqSendTalk.threadId == -1) {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                lastSendTalk.threadId = threadId = res.threadId;
                thread.id = threadId;
                thread.clientId = clientThreadId;
                thread.date = lastSendTalk.date;
                if (lastSendTalk.body.isEmpty()) {
                    if (t.type == 3) {
                        thread.last = getString(R.string.sel_img_gallery);
                    } else if (t.type == 4) {
                        thread.last = getString(R.string.sel_img_mov);
                    }
                } else {
                    thread.last = lastSendTalk.body;
                }
                curThread = thread;

                if (users.size() > 2) {
                    curThread.isGroup = 1;
                }

                boolean succ = dbHelper.updateThreadByClientId(thread, clientThreadId);
                Log.d("SmartPortal",
                    "sendTalk, thread update result:" + succ + ", curThread:" + curThread);

                imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
                Utils.createFolderInFiles(this, imgThreadFolder);

                movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
                Utils.createFolderInFiles(this, movThreadFolder);

                String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String folder = externalRootPath + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId;
                Utils.createFolderInExternal(this, folder);

                String srcFolder = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
                File tmpFolder = new File(getFilesDir(), Constant.TALK_IMG_PATH + File.separator + srcFolder);
                String threadFolder = getFilesDir() + File.separator + imgThreadFolder;
                // The temporary folder's images are moved into the server id's folder and the
                // temporary folder is deleted.
                Utils.moveRecursive(tmpFolder, threadFolder);
                Utils.deleteRecursive(tmpFolder);
                // The moved files' talks and the uploads still queued follow them.
                dbHelper.updateTalkPathFolder(tmpFolder.getPath(), threadFolder);
                for (Client.Req q : reqImageQue) {
                    Client.ReqSendTalk s = (Client.ReqSendTalk) q;
                    if (tmpFolder.equals(s.file.getParentFile())) {
                        s.file = new File(threadFolder, s.file.getName());
                    }
                }

                t.threadId = threadId;

                // Member and talk rows stored under the client id now get the server thread id
                // too.
                dbHelper.updateTalkJoinUserThreadIdByClientThreadId(threadId, clientThreadId);
                dbHelper.updateTalkThreadIdByClientThreadId(threadId, clientThreadId);
            } else {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastSendTalk.date;
                if (lastSendTalk.body.isEmpty()) {
                    if (t.type == 3) {
                        thread.last = getString(R.string.sel_img_gallery);
                    } else if (t.type == 4) {
                        thread.last = getString(R.string.sel_img_mov);
                    }
                } else {
                    thread.last = lastSendTalk.body;
                }
                boolean succ = dbHelper.updateThread(thread, threadId);
                Log.d("SmartPortal", "sendTalk, thread update result:" + succ);

                // When the update finds no row for the server id, a row is inserted. The folders
                // are made, and the member list is fetched from the server; its reply is handled
                // in the ReqGetThreadJoinUsers case.
                if (!succ) {
                    TalkDatabaseHelper.Thread storedThread = dbHelper.queryThreadById(threadId);
                    if (storedThread == null) {
                        thread.id = threadId;
                        curThread = thread;
                        Log.d("SmartPortal",
                            "sendTalk, thread insert result:" + dbHelper.insertThread(thread) + ", curThread:" + curThread);
                        imgThreadFolder = Constant.TALK_IMG_PATH + File.separator + threadId;
                        Utils.createFolderInFiles(this, imgThreadFolder);
                        movThreadFolder = Constant.TALK_MOV_PATH + File.separator + threadId;
                        Utils.createFolderInFiles(this, movThreadFolder);
                        String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String folder = externalRootPath + File.separator + Constant.TALK_MOV_PATH + File.separator + threadId;
                        Utils.createFolderInExternal(this, folder);

                        Client.ReqGetThreadJoinUsers joinUsersReq = new Client.ReqGetThreadJoinUsers();
                        joinUsersReq.sender = reqSendTalk.sender;
                        joinUsersReq.threadId = threadId;
                        startSubmit(joinUsersReq);
                    }
                }
            }

            // Marks the talk delivered with its server id, finding the row by the client id echoed
            // in the reply.
            t.serverId = res.id;
            t.status = 1;
            boolean success = dbHelper.updateTalk(t, res.clientId);
            Log.d("SmartPortal", "sendTalk, talk update result:" + success);

            if (reqSendTalk.type == 1) {
                if (reqTalkQue.size() > 0) {
                    ((Client.ReqSendTalk) reqTalkQue.get(0)).threadId = threadId;
                    startSubmitParallelWithoutProgress(reqTalkQue.get(0));
                    reqTalkQue.remove(0);
                } else {
                    parallelTalkCnt--;
                }
            } else if (reqSendTalk.type == 3) {
                reqImageQue.remove(0);
                if (reqImageQue.size() > 0) {
                    ((Client.ReqSendTalk) reqImageQue.get(0)).threadId = threadId;
                    startSubmitWithoutProgress(reqImageQue.get(0));
                }
            } else if (reqSendTalk.type == 4) {
                reqVideoQue.remove(0);
                if (reqVideoQue.size() > 0) {
                    ((Client.ReqSendTalk) reqVideoQue.get(0)).threadId = threadId;
                    startSubmitWithoutProgress(reqVideoQue.get(0));
                }
            }

            // init is 1 only on the first send of a new local thread. If the reply lists users, a
            // system message naming them is stored in the thread.
            if ((reqSendTalk.init == 1) && (res.users != null) && !res.users.isEmpty()) {
                String userNames = dbHelper.queryJoinedNameByUserids(threadId, clientThreadId, res.users);
                dbHelper.insertSystemMsg(String.format(getString(R.string.system_no_install_sotong), userNames), threadId, clientThreadId);
            }
            updateViewReal(true);
        } else if (req instanceof Client.ReqGetUserPhoto) {
            Client.ReqGetUserPhoto photoReq = (Client.ReqGetUserPhoto) req;
            Client.ResGetUserPhoto res = (Client.ResGetUserPhoto) r;
            if (res.bm != null) {
                // The photo is written at quality 100 to the profile photo path. Only if that
                // succeeds is it cached in the adapter, its name stored and the list moved to the
                // last row.
                if (Utils.writeBmToFile(res.bm, TalkActivity.getProfilePhotoPath(this, photoReq.userid), 100)) {
                    talkAdapter.photos.put(photoReq.userid, res.bm);
                    dbHelper.updateUserProfilePhotoByUserid(res.profilePhoto, photoReq.userid);
                    refreshList();
                }
            }

        } else if (req instanceof Client.ReqGetThreadJoinUsers) {
            Client.ResGetThreadJoinUsers joinUsersRes = (Client.ResGetThreadJoinUsers) r;
            if (curThread != null) {
                dbHelper.updateThreadGroup(joinUsersRes.isGroup, threadId);
                curThread.isGroup = joinUsersRes.isGroup;
            }
            // In one transaction, each listed member missing from the users table is stored, type
            // 4 for the sender and 2 for others. Its membership row is updated, or inserted when
            // the update changes nothing.
            dbHelper.beginTransaction();
            for (TalkDatabaseHelper.User user : joinUsersRes.users) {
                TalkDatabaseHelper.User storedUser = dbHelper.queryUserByUserid(user.userid);
                if (storedUser == null) {
                    if (user.userid.equals(sender)) {
                        user.type = 4;
                    } else {
                        user.type = 2;
                    }
                    dbHelper.insertUser(user);
                }

                boolean success = dbHelper.updateTalkJoinUserWithType(user.chatType, user.userid, threadId);
                Log.d("SmartPortal", "ThreadTalkActivity, update TalkJoinUser :" + success);
                if (!success) {
                    Log.d("SmartPortal", "ThreadTalkActivity, insert TalkJoinUser :"
                            + dbHelper.insertTalkJoinUserWithClientThreadId(user.userid, user.chatType.intValue(), threadId, clientThreadId));
                }
            }
            dbHelper.setTransactionSuccessful();
            dbHelper.endTransaction();
        } else if (req instanceof Client.ReqExitGroupTalk) {
            finishWithCancelPush();
        } else if (req instanceof Client.ReqRemoveRecentTalk) {
            Client.ReqRemoveRecentTalk removeReq = (Client.ReqRemoveRecentTalk) req;
            // The withdrawn talk is deleted locally, the summary is rebuilt from the newest
            // remaining talk, or the thread is deleted and the screen closed if none remains.
            dbHelper.deleteTalkByServerIdAndThreadId(removeReq.id, removeReq.threadId);
            TalkDatabaseHelper.Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
            if (lastTalk != null) {
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = lastTalk.date;
                thread.last = lastTalk.body;

                dbHelper.updateThread(thread, threadId);
            } else {
                deleteThread(ThreadsTalkActivity.this, dbHelper, threadId);
                finishWithCancelPush();
            }
            updateViewReal(true);
        }
    }

    /**
     * A thread counts as a group when its row's flag is 1 or when there are more than two members,
     * the sender included; three members make a group even with the flag at 0.
     */
    boolean isGroup() {
        return ((curThread != null) && (curThread.isGroup != null) &&
            (curThread.isGroup == 1)) || (users.size() > 2);
    }

    /**
     * Must run after lastSendTalk.date is set and before the talk row is inserted. It creates the
     * local thread row on the first send, marks the request with init 1, makes its temporary
     * folder, and stores member rows: 1 for the sender, 0 for each member. Every call stamps
     * lastSendTalk with clientThreadId.
     */
    void setClientThreadIfNeeds(Client.ReqSendTalk req) {
        if (clientThreadId == -1) {
            req.init = 1;
            TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
            thread.isGroup = (users.size() <= 2) ? 0 : 1;
            thread.last = "";
            thread.date = lastSendTalk.date;
            thread.id = threadId;
            clientThreadId = dbHelper.insertThread(thread);

            Log.d("SmartPortal", "setClientThreadIfNeeds, thread insert result:" +
                clientThreadId + ", threadId:" + threadId);
            curThread = dbHelper.queryThreadByClientId(clientThreadId);
            String tmp = Constant.TALK_TMP_PREFIX + File.separator + clientThreadId;
            Utils.createFolderInFiles(this, Constant.TALK_IMG_PATH + File.separator + tmp);
            // A picture placed before the local thread existed, in tmp/-1, follows into its tmp folder,
            // so the move to the thread's folder when the server's id comes takes it too.
            File tmpFolder = new File(getFilesDir(), Constant.TALK_IMG_PATH + File.separator + tmp);
            if (req.file != null && req.file.getParentFile().equals(new File(tmpFolder.getParentFile(), "-1"))
                    && req.file.renameTo(new File(tmpFolder, req.file.getName()))) {
                lastSendTalk.path = (req.file = new File(tmpFolder, req.file.getName())).getAbsolutePath();
            }
            dbHelper.insertTalkJoinUserWithClientThreadId(sender, 1, threadId, clientThreadId);
            for (TalkDatabaseHelper.User user : users) {
                if (user != null) {
                    dbHelper.insertTalkJoinUserWithClientThreadId(user.userid, 0, threadId, clientThreadId);
                }
            }
        }
        Log.d("SmartPortal", "setClientThreadIfNeeds, curThread:" + curThread);
        lastSendTalk.clientThreadId = clientThreadId;
    }

    /**
     * For a new group thread without a server id, stores an invite system message built from the
     * comma-joined names. With name "A,B", each name is formatted and joined by ", ", the inviter
     * text goes in front and the postfix after. Its date is one ms before the talk, so it sorts
     * first.
     */
    void insertSystemMsgIfNeeds() {
        if ((threadId == -1) && (users.size() > 2)) {
            String[] names = name.split(",");

            StringBuilder sb = new StringBuilder();
            for (String name : names) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(String.format(getString(R.string.system_username_normal), name));
            }

            sb.insert(0, String.format(getString(R.string.system_invite_inviter), senderName) + " ");
            sb.append(getString(R.string.system_invite_postfix));
            dbHelper
                .insertSystemMsg(sb.toString(), threadId, clientThreadId, lastSendTalk.date - 1);
        }
    }

    /**
     * Builds the upload request and local talk for an image file; it does not start the upload,
     * callers do. The unread count is the number of "|"-separated receivers, so "a|b|c" gives 3.
     * With serverId -1 a new row is inserted (type 3, mode 2, status 2); otherwise the given
     * value, a local row id from resendTalk, is reused as clientId.
     */
    void sendTalkWithFile(final File f, long serverId) {
        lastSendTalk = new TalkDatabaseHelper.Talk();
        Client.ReqSendTalk req = new Client.ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.file = f;
        req.id = serverId;
        req.threadId = threadId;
        lastSendTalk.body = getString(R.string.sel_img_gallery);
        lastSendTalk.path = f.getAbsolutePath();
        lastSendTalk.date = System.currentTimeMillis();
        lastSendTalk.nonReadCnt = userid.split("\\|").length;
        lastSendTalk.status = 2;
        lastSendTalk.serverId = -1L;

        setClientThreadIfNeeds(req);
        insertSystemMsgIfNeeds();

        if (serverId == -1) { // 최초로 보내진 톡
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 3;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
        } else { // 다시 보내는 톡
            req.clientId = lastSendTalk.id = serverId;
            req.type = 3;
        }

        // A failed insert returns an id of 0 or less, and such a request is not queued.
        if (lastSendTalk.id > 0) {
            reqImageQue.add(req);
        }
    }

    /**
     * Same as sendTalkWithFile, but for a video talk of type 4 queued on reqVideoQue.
     */
    void sendTalkWithVideoFile(final File f, long serverId) {
        lastSendTalk = new TalkDatabaseHelper.Talk();
        Client.ReqSendTalk req = new Client.ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.file = f;
        req.id = serverId;
        req.threadId = threadId;

        lastSendTalk.body = getString(R.string.sel_img_mov);
        lastSendTalk.path = f.getAbsolutePath();
        lastSendTalk.date = System.currentTimeMillis();
        lastSendTalk.nonReadCnt = userid.split("\\|").length;

        lastSendTalk.status = 2;
        lastSendTalk.serverId = -1L;

        setClientThreadIfNeeds(req);
        insertSystemMsgIfNeeds();

        if (serverId == -1) { // 최초로 보내진 톡
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 4;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
        } else { // 다시 보내는 톡
            req.clientId = lastSendTalk.id = serverId;
            req.type = 4;
        }

        if (lastSendTalk.id > 0) {
            reqVideoQue.add(req);
        }
    }

    /**
     * Builds and sends a text talk. Once its row exists, the input and stored draft are cleared,
     * and it is submitted at once while fewer than LIMIT_PARALLEL_TALK are in flight. The 11th
     * talk sent while 10 are out waits in reqTalkQue until a reply frees a slot.
     */
    void sendTalk(final String msg, long serverId) {
        lastSendTalk = new TalkDatabaseHelper.Talk();
        Client.ReqSendTalk req = new Client.ReqSendTalk();
        req.sender = sender;
        req.receiver = userid;
        req.body = msg;
        req.id = serverId;
        req.threadId = threadId;

        lastSendTalk.nonReadCnt = userid.split("\\|").length;
        lastSendTalk.body = msg;
        lastSendTalk.date = System.currentTimeMillis();
        lastSendTalk.status = 2;
        lastSendTalk.serverId = -1L;

        setClientThreadIfNeeds(req);
        insertSystemMsgIfNeeds();

        if (serverId == -1) { // 최초로 보내진 톡
            lastSendTalk.strId = sender;
            lastSendTalk.type = req.type = 1;
            lastSendTalk.mode = 2;
            lastSendTalk.threadId = threadId;
            req.clientId = lastSendTalk.id = dbHelper.insertTalk(lastSendTalk);
        } else { // 다시 보내는 톡
            req.clientId = lastSendTalk.id = serverId;
            req.type = 1;
        }

        if (lastSendTalk.id > 0) {
            inputTalk.setText("");
            if (curThread != null) {
                curThread.recentTalk = "";
            }
            dbHelper.updateThreadRecentTalk("", threadId);
            if (parallelTalkCnt >= LIMIT_PARALLEL_TALK) {
                reqTalkQue.add(req);
            } else {
                parallelTalkCnt++;
                startSubmitParallelWithoutProgress(req);
            }
            updateViewReal(true);
        }
    }

    /**
     * Resends under the failed talk's own row id, so the existing row is reused instead of a new
     * one being inserted. Image and video uploads start here only if the queue was empty.
     */
    void resendTalk(TalkDatabaseHelper.Talk talk) {
        if (talk.type == 3) {
            sendTalkWithFile(new File(talk.path), talk.id);
            if (reqImageQue.size() == 1) {
                startSubmitWithoutProgress(reqImageQue.get(0));
            }
        } else if (talk.type == 4) {
            sendTalkWithVideoFile(new File(talk.path), talk.id);
            if (reqVideoQue.size() == 1) {
                startSubmitWithoutProgress(reqVideoQue.get(0));
            }
        } else {
            sendTalk(talk.body, talk.id);
        }
    }

    /**
     * Reports talks from lowId to highId of this server thread as read; it runs as a parallel
     * request without a progress display.
     */
    void readTalk(long lowId, long highId) {
        Log.d(TAG, "readTalk");
        Client.ReqReadTalk req = new Client.ReqReadTalk();
        req.sender = sender;
        req.lowId = lowId;
        req.highId = highId;
        req.threadId = threadId;
        startSubmitParallelWithoutProgress(req);
    }

    void refreshList() {
        talkList.setSelection(talkList.getCount() - 1);
    }


    /**
     * Requeries by server id, else by client id, else the last talks. Buttons are enabled only
     * when rows exist and the thread has a server id. An empty result returns before any scroll.
     * For one-to-one threads the title is reloaded from the member rows, and an empty lookup keeps
     * the previous name.
     */
    void updateViewReal(boolean scrollToLast) {
        if (cursor != null) {
            cursor.close();
        }

        if (threadId == -1) {
            if (clientThreadId == -1) {
                cursor = dbHelper.queryTalksByLast();
            } else {
                cursor = dbHelper.queryTalksByClientThreadId(clientThreadId, listCnt);
            }
        } else {
            cursor = dbHelper.queryTalksByThreadId(threadId, listCnt);
        }

        talkAdapter.changeCursor(cursor);

        if (cursor.getCount() == 0) {
            btnDelete.setEnabled(false);
            btnMore.setEnabled(false);
            return;
        } else {
            if (threadId != -1) {
                btnMore.setEnabled(true);
                btnDelete.setEnabled(true);
            }

            if (!isGroup()) {
                String tmpName = dbHelper.queryJoinedName(threadId, sender);
                String tmpNick = dbHelper.queryJoinedNickname(threadId);

                if (!tmpName.isEmpty() || (name == null)) {
                    name = tmpName;
                }
                if (!tmpNick.isEmpty() || (nickname == null)) {
                    nickname = tmpNick;
                }
                strId.setText(name);
            }
        }

        if (scrollToLast) {
            refreshList();
        }
    }

    @Override
    void updateView() {
        updateViewReal(true);
    }

    @Override
    void updateViewWithSendReadTalk() {
        Log.d(TAG, "updateViewWithSendReadTalk");

        updateViewReal(doLastScroll);
        if (behind) {
            Log.d(TAG, "behind is true");
            return;
        }
        if (cursor == null) {
            Log.d(TAG, "cursor is null");
            return;
        }

        if (threadId == Constant.ADMIN_TALK_THREAD_ID) { // admin
            Log.d(TAG, "thread id -> admin");
            return;
        }

        // Walks back from the newest row; column 9 holds the mode and column 1 the server id. At
        // the newest received talk beyond the stored lastTalkId_<threadId>, unread counts are
        // lowered, the id is saved and the server told. With lastId 40 and newest received 45,
        // talks 41 to 45 are decreased and readTalk(40, 45) is sent.
        if (cursor.moveToLast()) {
            long lastId = AbSetting.getLong(this, String.format("lastTalkId_%d", threadId), -1);
            do {
                int mode = cursor.getInt(9);
                if ((lastSendTalk == null) && (mode == 2)) {//보낸 경우
                    lastSendTalk = TalkDatabaseHelper.genTalk(cursor);
                }

                long serverId = cursor.getLong(1);
                if (mode == 1) {//받은 경우
                    Log.d(TAG, "curId = " + serverId + ", lastId = " + lastId + ", lastSendTalk = " + lastSendTalk);
                    if (serverId > lastId) {
                        Log.d(TAG, "threadId=" + threadId + ", lastId=" + lastId + ", curId=" + serverId);
                        dbHelper.decreaseTalkNonReadCnt(lastId + 1, serverId, threadId, sender, true);
                        AbSetting.putLong(this, String.format("lastTalkId_%d", threadId), serverId);
                        readTalk(lastId, serverId);
                        Utils.updateIconBadge(this, dbHelper.queryNonReadCnt());
                        talkHandler.sendMessage(talkHandler.obtainMessage(MSG_TALK_READ));
                        break;
                    } else if (lastSendTalk != null) {
                        break;
                    }
                }
            } while (cursor.moveToPrevious());
        }
    }


    /**
     * Rebuilds name, nickname and userid from the members other than sender, in list order. With
     * members sender, A (custom nick "Al") and B, name is "Al,<B's name>" and userid "A|B". With
     * add true, unknown members are stored as type 2, and known ones take their stored type.
     */
    void refreshTalkJoinUserData(boolean add) {
        Log.d(TAG, "refreshTalkJoinUserData");
        name = null;
        nickname = null;
        userid = null;
        for (TalkDatabaseHelper.User user : users) {
            if (user == null) {
                continue;
            }

            Log.d(TAG, "" + user.userid);

            if (add) {
                TalkDatabaseHelper.User u = dbHelper.queryUserByUserid(user.userid);
                if (u == null) {
                    user.type = 2;
                    dbHelper.insertUser(user);
                } else {
                    user.type = u.type;
                }
            }

            if (!user.userid.equals(sender)) {
                String tmpName;
                if ((user.customNick != null) && !user.customNick.isEmpty()) {
                    tmpName = user.customNick;
                } else {
                    tmpName = user.name;
                }

                if (name != null) {
                    tmpName = name + "," + tmpName;
                }
                name = tmpName;

                String tmpNick;
                if (nickname != null) {
                    tmpNick = nickname + "," + user.nickname;
                } else {
                    tmpNick = user.nickname;
                }
                nickname = tmpNick;

                String tmpID;
                if (userid != null) {
                    tmpID = userid + "|" + user.userid;
                } else {
                    tmpID = user.userid;
                }
                userid = tmpID;

                // For each non-admin member, a cached photo file is loaded into the adapter and a
                // photo request sent. The request's path is the stored photo name only when the
                // local file exists, otherwise empty.
                if (!user.userid.equals(Constant.ADMIN_SOCO)) {
                    Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                    req.userid = user.userid;
                    req.path = (user.profilePhoto == null) ? "" : user.profilePhoto;
                    String path = TalkActivity.getProfilePhotoPath(this, user.userid);
                    if (Utils.existFile(path)) {
                        talkAdapter.photos.put(user.userid, Utils.readBmFromFile(path));
                    } else {
                        req.path = "";
                    }
                    startSubmitParallelWithoutProgress(req);
                }
            }
        }

        // Talk authors missing from the adapter's photo map, such as members who have left, get
        // the same photo lookup.
        for (String authorId : dbHelper.queryUseridFromTalk(threadId, clientThreadId)) {
            if (!authorId.equals(sender) && !talkAdapter.photos.containsKey(authorId) && !authorId.equals(Constant.ADMIN_SOCO)) {
                Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                req.userid = authorId;
                String path = TalkActivity.getProfilePhotoPath(this, authorId);
                if (Utils.existFile(path)) {
                    talkAdapter.photos.put(authorId, Utils.readBmFromFile(path));
                } else {
                    req.path = "";
                }
                startSubmitParallelWithoutProgress(req);
            }
        }
    }

    @Override
    void updateTalkJoinUser() {
        // Members are reloaded by server id. When none remain the screen is finished, and the name
        // and title are then rebuilt from the reloaded list.
        users = dbHelper.queryUsersByThreadId(threadId, -1);
        if (users.size() == 0) {
            finishWithCancelPush();
        }
        refreshTalkJoinUserData(false);

        strId.setText(Utils.getColoredTitle(this, R.string.group_chatting, R.color.color_1,
                R.string.talk_sub_title, R.color.talk_cnt_color, users.size()));
    }

    private void selectVideo() {
        // Picks a video from the media store; the result arrives as REQ_SEL_VDOS.
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        i.setType("video/*");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, REQ_SEL_VDOS);
    }

    /**
     * Reads the "_data" column of the URI's first row as the file path.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        final String column = "_data";

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        cursor.moveToNext();
        int columnIndex = cursor.getColumnIndex(column);
        path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    class EmoSliderChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Shows one page once emoticons have loaded and none before. The loader is started in the
     * constructor and adds its list on the main thread before notifying. getItemPosition returns
     * POSITION_NONE, so the pager rebuilds its pages on that notify and the page appears.
     */
    class EmoSliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return emoticons.size() == 0 ? 0 : 1;
        }

        @Override
        public boolean isViewFromObject(View v, Object ob) {
            return v == ((LinearLayout) ob);
        }

        private ArrayList<String> emoticons = new ArrayList<>();
        /**
         * Page width used as an index offset: item i on page p is emoticon p * 8 + i. With a
         * single page p is 0, so the index equals the grid position.
         */
        private int COLS = 8;

        EmoSliderAdapter() {
            new EmoLoaderTask().execute();
        }

        ArrayList<File> emoThumbs = new ArrayList<>();
        public ArrayList<File> emos = new ArrayList<>();
        ArrayList<Integer> lastPos = new ArrayList<>();

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewLayout = layoutInflater.inflate(R.layout.emo_pager_item, container, false);
            GridView gridEmo = (GridView) viewLayout.findViewById(R.id.grid_emo);
            EmoGridAdapter emoAdapter = new EmoGridAdapter();
            emoAdapter.setPosition(position);
            gridEmo.setAdapter(emoAdapter);

            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Besides the emoticon characters, it collects the emoticon image files from the cache dir
         * and, if it exists, MECON_PATH. Names with "thumb" go to emoThumbs and names ending in
         * png or emo go to emos; in MECON_PATH, thumbnails are matched by the name ending. Both
         * lists are sorted by name, so a tag index picks the same file each time.
         */
        class EmoLoaderTask extends AsyncTask<Void, Void, Void> {
            // Filled off the main thread and handed to the pager's list, which getCount reads, in
            // onPostExecute.
            ArrayList<String> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("SmartPortal", "EmoLoaderTask, doInBackground()");
                // 80 emoticons starting at U+1F600
                for (int i = 0; i < 80; i++) {
                    loaded.add(new String(Character.toChars(128512 + i)));
                }

                File root = new File(getCacheDir().getAbsolutePath());
                for (File file : root.listFiles()) {
                    if (file.getName().contains("thumb")) {
                        emoThumbs.add(file);
                    } else if (file.getName().endsWith("png")) {
                        emos.add(file);
                    } else if (file.getName().endsWith("emo")) {
                        emos.add(file);
                    }
                }

                if (Utils.existFile(Constant.MECON_PATH)) {
                    Log.d("SmartPortal", "ThreadsTalkActivity, mecon path is exists.");

                    root = new File(Constant.MECON_PATH);
                    for (File file : root.listFiles()) {
                        if (file.getName().endsWith("thumb")) {
                            emoThumbs.add(file);
                        } else if (file.getName().endsWith("png")) {
                            emos.add(file);
                        } else if (file.getName().endsWith("emo")) {
                            emos.add(file);
                        }
                    }
                }

                Collections.sort(emoThumbs, new com.quariren.lib.Utils.NameAsc());
                Collections.sort(emos, new com.quariren.lib.Utils.NameAsc());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                emoticons.addAll(loaded);
                emoViewPagerAdapter.notifyDataSetChanged();
            }
        }

        /**
         * getCount returns every emoticon, so the single page's grid holds the whole list; getItem
         * adds the page offset.
         */
        class EmoGridAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return emoticons.size();
            }

            int pos = 0;

            void setPosition(int position) {
                pos = position;
            }

            @Override
            public Object getItem(int i) {
                return emoticons.get(i + (pos * COLS));
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(ThreadsTalkActivity.this, R.layout.emo_pager_gallery_item, null);
                }
                // The tag is the absolute emoticon index that onClick reads for
                // emo_pager_gallery_item, and it is reset on each bind, because recycled views
                // reach other positions.
                convertView.setTag((pos * COLS) + position);
                convertView.setOnClickListener(ThreadsTalkActivity.this);
                TextView emoticon = (TextView) convertView.findViewById(R.id.photo);
                emoticon.setText((String) getItem(position));
                return convertView;
            }
        }
    }
}
