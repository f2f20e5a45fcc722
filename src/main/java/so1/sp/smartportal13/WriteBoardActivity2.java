/*
 * Runs a board-post composer configured by the JSON "info" extra: onCreate reads labels and server
 * field names from "setting" and copies the fixed fields from "value" into a single
 * Client.ReqWriteBoard. Photo attachments from the camera or the album picker arrive in
 * onActivityResult, which tracks them in tmpCaptureFile and files and updates the attachment
 * label. Saving runs on a worker thread that resets the request to its fixed fields and appends
 * the text, an optional video URL and resized image copies. It then submits on the UI thread.
 * onSubmit either re-enables saving after an error or closes with RESULT_FIRST_USER, and onDestroy
 * deletes the temporary image folder.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkAlbumActivity;

/**
 * Every clickable control registers this activity as its listener, so all button handling goes
 * through the single switch in onClick.
 */
public class WriteBoardActivity2 extends BaseActivity implements View.OnClickListener{

    Button btnCancel, btnSave;
    EditText content;
    TextView selectFile, write_alert;
    LinearLayout write_board_pop_lay;
    ImageButton btn_photo, write_board_close_btn, btn_video, btn_video_link;
    ImageButton btn_katalk, btn_band, btn_facebook, btn_twitter, btn_wechat, btn_ytube;
    Context context;

    /**
     * Built once in onCreate and reused by every save attempt, so its name and value lists must
     * stay index-aligned pair by pair.
     */
    Client.ReqWriteBoard req;
    int valueFields; // the fields req holds from "value"; each save appends its own after them
    /**
     * Server field names taken from "setting": contentName is required, while photoName and
     * videoName stay null when their keys are absent.
     */
    String contentName, photoName, videoName;
    /**
     * Images picked in the album screen; each new album result replaces the whole list.
     */
    ArrayList<File> files;
    /**
     * Target file handed to the camera when it is launched; it is cleared again if the capture is
     * cancelled.
     */
    File tmpCaptureFile;
    /**
     * Request codes that let onActivityResult tell a camera result from an album result.
     */
    final int REQ_CAMERA = 103;
    final int REQ_SEL_IMGS = 104;

    /**
     * Subfolder of getFilesDir() that receives resized copies during save; onDestroy deletes it.
     */
    final String TMP_IMG_PATH = "tmp_images";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_write_board2);

        context = this;

        Log.e("web", "WriteBoard\tonCreate");

        System.out.println("WriteBoardActivity  =====> ");
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        write_alert = findViewById(R.id.write_alert);
        write_alert.setSelected(true); // marquee를 지속적으로 돌리려면 focusable을 돌려주어야 한다.


        write_board_pop_lay = findViewById(R.id.write_board_pop_lay);

        btn_photo = findViewById(R.id.btn_photo);
        btn_photo.setOnClickListener(this);

        write_board_close_btn = findViewById(R.id.write_board_close_btn);
        write_board_close_btn.setOnClickListener(this);

        btn_video = findViewById(R.id.btn_video);
        btn_video.setOnClickListener(this);

        btn_video_link =  findViewById(R.id.btn_video_link);
        btn_video_link.setOnClickListener(this);

        btn_katalk =  findViewById(R.id.btn_katalk);
        btn_katalk.setOnClickListener(this);

        btn_band =  findViewById(R.id.btn_band);
        btn_band.setOnClickListener(this);

        btn_facebook =  findViewById(R.id.btn_facebook);
        btn_facebook.setOnClickListener(this);

        btn_twitter =  findViewById(R.id.btn_twitter);
        btn_twitter.setOnClickListener(this);

        btn_wechat =  findViewById(R.id.btn_wechat);
        btn_wechat.setOnClickListener(this);

        btn_ytube =  findViewById(R.id.btn_ytube);
        btn_ytube.setOnClickListener(this);

        selectFile = findViewById(R.id.select_file);

        content = findViewById(R.id.content);
        // Keeps save enabled only while the text is non-empty: deleting the last character
        // disables it. setText on prefilled content also fires this watcher, so a prefilled post
        // starts enabled.
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if(text.length() > 0) {
                    btnSave.setEnabled(true);
                }
                else {
                    btnSave.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });

        try {
            // A JSONException, for example from a missing "setting", "value", "content_name" or
            // "save_url", is caught below and finishes the activity without showing the form.
            String strJson = getIntent().getStringExtra("info");
            JSONObject json = new JSONObject(strJson);

            JSONObject setting = json.getJSONObject("setting");
            if(setting.has("title")) {
                TextView tv = findViewById(R.id.title);
                tv.setText(setting.getString("title"));
            }
            if(setting.has("cancel_btn_text")) {
                btnCancel.setText(setting.getString("cancel_btn_text"));
            }
            if(setting.has("save_btn_text")) {
                btnSave.setText(setting.getString("save_btn_text"));
            }

            Log.e("smartportal", "content Data\t\t"+setting.toString());
            if (setting.getString("content") != null) {
                if (setting.has("content")) {
                    content.setText(setting.getString("content"));
                }
                // Places the cursor after any prefilled text so typing continues at its end.
                content.setSelection(setting.getString("content").length());
            }
            if(setting.has("content_hint")) {
                content.setHint(setting.getString("content_hint"));
            }
            // getString throws when the key is absent, so a missing content name ends the activity
            // through the catch block.
            contentName = setting.getString("content_name");

            if(setting.has("photo_name")) {
                photoName = setting.getString("photo_name");
            }
            if(setting.has("video_name")) {
                videoName = setting.getString("video_name");
            }

            JSONObject value = json.getJSONObject("value");
            req = new Client.ReqWriteBoard();
            req.actionUrl = setting.getString("save_url");
            // Copies each "value" entry into the request in iteration order, skipping entries
            // whose string form is "null" (a JSON null or the literal text).
            Iterator<String> keys = value.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Object obj = value.get(key);
                if(!(obj.toString().equals("null"))) {
                    req.names.add(key);
                    req.values.add(obj);
                }
            }

            // 설정값 추가(공지등록, 알림등록)
            if (value.has("mode") && value.getString("mode").equalsIgnoreCase("notice")) {

                Log.e("test", "notice!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                // A "mode" of "notice", compared ignoring case, adds notice=1. It is added before
                // valueFields is recorded, so it survives every save retry.
                req.names.add("notice");
                req.values.add("1");
            }
            if (value.has("mode") && value.getString("mode").equalsIgnoreCase("memo")) {

                Log.e("test", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@memo");

                // A "memo" mode sends the same "notice" field, but with value 2.
                req.names.add("notice");
                req.values.add("2");
            }
            // Marks where the fixed fields end, so the save thread can truncate back to this count
            // before appending per-attempt fields.
            valueFields = req.names.size();

        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shared attachment area, made visible once any photo is attached.
        View info = findViewById(R.id.photo_info);
        Log.d("SmartPortal", "onActivityResult, resultCode:"+resultCode);
        // A cancelled or failed capture resets tmpCaptureFile to null, so save never tries to copy
        // a camera file that was never written.
        if(requestCode == REQ_CAMERA) {
            // 카메라로 사진촬영한 경우
            if(resultCode == RESULT_OK) {
                if (files != null) {
                    System.out.println("camera 111111=====> ");
                    // Counts the album files plus the new capture; for example, 2 album images
                    // followed by a photo display a count of 3.
                    int cnt = files.size() + 1;
                    selectFile.setText(String.format(getString(R.string.select_files), String.format(getString(R.string.select_files_cnt), cnt)));
                    info.setVisibility(View.VISIBLE);
                } else if (tmpCaptureFile != null) {
                    System.out.println("camera 22222=====> " + tmpCaptureFile.getName());
                    // With no album selection, the captured file's own name is shown instead of a
                    // count.
                    selectFile.setText(String.format(getString(R.string.select_files), tmpCaptureFile.getName()));
                    info.setVisibility(View.VISIBLE);
                }
            }
            else tmpCaptureFile = null;
        }
        else if(requestCode == REQ_SEL_IMGS){
            // 이미지 선택한 경우
            if(resultCode == RESULT_FIRST_USER) {
                // The album screen reports success with RESULT_FIRST_USER, not RESULT_OK, and
                // returns its files in the "files" extra.
                if (files != null && files.size() > 0) files.clear();

                files = (ArrayList<File>) data.getSerializableExtra("files");

                int cnt = files.size();
                // A pending camera capture is counted too: one album file plus a capture gives cnt
                // 2, so the count text is shown rather than a file name.
                if (tmpCaptureFile != null) ++cnt;

                String selTxt;
                if (cnt > 1) {
                    selTxt = String.format(getString(R.string.select_files_cnt), cnt);
                } else {
                    selTxt = files.get(0).getName();
                }
                selectFile.setText(String.format(getString(R.string.select_files), selTxt));
                info.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the resized copies made by save, whether or not the upload ran.
        String tmpPath = getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH;
        Utils.deleteRecursive(new File(tmpPath));
        super.onDestroy();
    }

    @Override
    public void onSubmit(Client.Req _req, Client.Res res) { // 응답이 있을 때 호출
        super.onSubmit(_req, res);

        // On any error, save is enabled again for a retry and the toast shows the numeric error
        // code.
        if(res.err != Client.ERR_SUCCESS) {
            btnSave.setEnabled(true);
            Toast.makeText(WriteBoardActivity2.this, String.format(getString(R.string.write_save_fail), res.err), Toast.LENGTH_LONG).show();
            return;
        }

        // Only a write-board response closes the screen; RESULT_FIRST_USER tells the caller that
        // the post was stored.
        if(_req instanceof Client.ReqWriteBoard) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Looked up once because both the save path and the video-link toggle depend on this
        // panel's visibility.
        final View layoutVideoInfo = findViewById(R.id.video_info);

        switch(v.getId()) {
            case R.id.btn_save:

                Log.e("web", "btnSaveClick\t\t\t::\t\t");

                // Save stays disabled until onSubmit re-enables it after an error, so a second tap
                // cannot start a parallel submission.
                btnSave.setEnabled(false);
                showProgress();

                // This worker reads the text field and the panel visibility from off the UI
                // thread, then hands the finished request back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The text and optional video URL are appended to the same req built in
                        // onCreate, so the fields from "value" go first; a failed try's are dropped.
                        req.names.subList(valueFields, req.names.size()).clear();
                        req.values.subList(valueFields, req.values.size()).clear();
                        req.names.add(contentName);
                        req.values.add(content.getText().toString());

                        // The video URL is sent only while its panel is open; closing the panel
                        // drops a typed URL from the request.
                        if(layoutVideoInfo.getVisibility() == View.VISIBLE) {
                            EditText videoUrl = findViewById(R.id.video_url);
                            req.names.add(videoName);
                            req.values.add(videoUrl.getText().toString());
                        }

                        // The temp folder is created only when at least one image will be copied
                        // into it.
                        if(tmpCaptureFile != null || (files != null && files.size() > 0)) {
                            Utils.createFolderInFiles(WriteBoardActivity2.this, TMP_IMG_PATH);
                        }

                        if(tmpCaptureFile != null) {
                            // The copy keeps the source file's name inside the temp folder. The
                            // completion callback appends a photoName/file pair, so every image is
                            // sent under the same repeated field name.
                            final File f = new File(getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH + File.separator + tmpCaptureFile.getName());
                            Utils.copyBitmapFileWithCompleteAction(tmpCaptureFile, f, new Runnable() { // 이미지 사이즈를 조정하고, 완료되면 업데이트 처리함
                                @Override
                                public void run() {
                                    req.names.add(photoName);
                                    req.values.add(f);
                                }
                            });
                        }

                        // Each album image gets its own copy and its own photoName pair, after the
                        // camera capture if there is one.
                        if(files != null) {
                            for(File selFile : files) {
                                final File f = new File(getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH + File.separator + selFile.getName());
                                Utils.copyBitmapFileWithCompleteAction(selFile, f, new Runnable() {
                                    @Override
                                    public void run() {
                                        req.names.add(photoName);
                                        req.values.add(f);
                                    }
                                });
                            }
                        }

                        // startSubmit may show its offline toast, which only the UI thread can.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startSubmit(req);
                            }
                        });
                    }
                }).start();

                // Runs as soon as the thread starts, not when the submission or image copying
                // finishes.
                hideProgress();
                break;

            case R.id.btn_cancel:
                finish();
                break;

            case R.id.btn_photo:
                //사진 첨부버튼

                Log.e("smartportal", "image photo\t======>>");

                // The runnables pair with the select_picture entries by position: the first opens
                // the camera and the second opens the album, so reordering the array requires
                // reordering these.
                Utils.showPopupListWithAction(this, R.string.app_name, R.color.talk_ab_background, getResources().getStringArray(R.array.select_picture), new Runnable[]{
                        new Runnable() {
                            @Override
                            public void run() {
                                // API 23 and later use openCamera and older versions use
                                // callCamera; both return the file the camera writes into, which
                                // onActivityResult then reports.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    tmpCaptureFile = Utils.openCamera(WriteBoardActivity2.this, REQ_CAMERA);
                                }
                                else {
                                    tmpCaptureFile = Utils.callCamera(WriteBoardActivity2.this, REQ_CAMERA);
                                    System.out.println("tmpCaptureFile =======> " + tmpCaptureFile);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // The picked files come back through onActivityResult under
                                // REQ_SEL_IMGS.
                                startActivityForResult(new Intent(WriteBoardActivity2.this, TalkAlbumActivity.class),
                                        REQ_SEL_IMGS);
                            }
                        }
                }).show();


                break;

            case R.id.write_board_close_btn:
                //버튼 최초 상태
                if (write_board_pop_lay.getVisibility() == View.VISIBLE) {
                    write_board_pop_lay.setVisibility(View.GONE);
                } else {
                    write_board_pop_lay.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.btn_video_link:
                //다른 창열림
                if (layoutVideoInfo.getVisibility() == View.VISIBLE) {
                    layoutVideoInfo.setVisibility(View.GONE);
                } else {
                    layoutVideoInfo.setVisibility(View.VISIBLE);
                    findViewById(R.id.video_url).requestFocus();
                }
                break;

            case R.id.btn_katalk:
                //카톡 버튼
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kakaotalk://launch")));

                break;

            case R.id.btn_band:
                //밴드 버튼
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://band.us")));

                break;

            case R.id.btn_facebook:
                //페북 버튼
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com")));

                break;

            case R.id.btn_twitter:
                // 트윗
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com")));

                break;

            case R.id.btn_wechat:
                //위챗
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wechat.com")));

                break;

            case R.id.btn_ytube:
                //유튜브
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com")));

                break;

            case R.id.btn_video:
                //영상 버튼
                if (write_board_pop_lay.getVisibility() == View.VISIBLE) {
                    write_board_pop_lay.setVisibility(View.GONE);
                } else {
                    write_board_pop_lay.setVisibility(View.VISIBLE);

                }
                break;

            default:
                break;
        }
    }

    /**
     * Resolves a Uri to a file path through the MediaStore DATA column. A path containing ':' is
     * treated as a document id, for example "image:42" becomes id "42", and is looked up in
     * external images. If no row matches, path stays empty and an empty-path File is returned.
     */
    private File uriToFile(Uri uri){
        String path = "";
        if(uri.getPath().contains(":")){
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String[] column = { MediaStore.Images.Media.DATA };
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{ id }, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if(cursor.moveToFirst()){
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        else {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Content Uris are queried directly for their DATA column; any other scheme falls back
            // to the Uri's own path.
            if(uri.getScheme().equalsIgnoreCase("content")){
                Cursor cursor = context.getContentResolver().query(uri, proj, null,null,null);
                if(cursor.moveToFirst()){
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = cursor.getString(column_index);
                }
            }else {
                path = uri.getPath();
            }
        }
        return new File(path);
    }
}
