/*
 * Collects a board post and submits it to a server. onCreate reads a JSON "info" extra: its
 * "setting" object sets labels, the field names for content, photo and video, and the save URL,
 * and its "value" object seeds the request's name/value pairs. Camera and album results arrive
 * through onActivityResult, which updates the selection label and keeps the chosen files. Save
 * runs on a worker thread that rebuilds the trailing fields of the shared request, copies images
 * into a private temp folder, and then calls startSubmit on the UI thread. onSubmit closes the
 * screen with RESULT_FIRST_USER on success, and onDestroy deletes the temp folder.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import so1.sp.smartportal13.talk.TalkAlbumActivity;

public class WriteBoardActivity extends BaseActivity implements View.OnClickListener {
	Context context;
	EditText content;
	Button btnCancel, btnSave;
	String contentName, photoName, videoName;
	TextView selectFile;
	/**
	 * Built once in onCreate and reused by every save. names and values are parallel lists, so
	 * each add to one is matched by an add to the other.
	 */
	Client.ReqWriteBoard req;
	int valueFields; // the fields req holds from "value"; each save appends its own after them
	/**
	 * Set when the camera is launched and cleared when the camera returns without RESULT_OK. While
	 * it is non-null, a save adds one captured image to the upload.
	 */
	File tmpCaptureFile;
	/**
	 * The album screen's selection; each new selection replaces the previous list.
	 */
	ArrayList<File> files;
	final int REQ_CAMERA = 103;
	final int REQ_SEL_IMGS = 104;
	/**
	 * Folder under getFilesDir() that holds the image copies sent with the request.
	 */
	final String TMP_IMG_PATH = "tmp_images";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_board);
	    context = this;

	    Log.e("web", "WriteBoard" + "\t" + "onCreate");
        System.out.println("WriteBoardActivity  =====> ");
	    btnCancel = findViewById(R.id.btn_cancel);
	    btnCancel.setOnClickListener(this);
	    btnSave = findViewById(R.id.btn_save);
	    btnSave.setOnClickListener(this);
	    findViewById(R.id.btn_photo).setOnClickListener(this);
	    findViewById(R.id.btn_video).setOnClickListener(this);
	    findViewById(R.id.img_photo).setOnClickListener(this);
	    findViewById(R.id.img_video).setOnClickListener(this);
	    findViewById(R.id.btn_ytube).setOnClickListener(this);
	    findViewById(R.id.btn_wechat).setOnClickListener(this);
	    findViewById(R.id.btn_twitter).setOnClickListener(this);
	    findViewById(R.id.btn_facebook).setOnClickListener(this);
	    findViewById(R.id.btn_band).setOnClickListener(this);
	    findViewById(R.id.btn_katalk).setOnClickListener(this);
	    selectFile = findViewById(R.id.select_file);
	    content = findViewById(R.id.content);
	    content.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    // Save is enabled only while the content has at least one character.
			    if (s.length() > 0)
				    btnSave.setEnabled(true);
			    else
				    btnSave.setEnabled(false);
		    }

		    @Override
		    public void afterTextChanged(Editable s) { }
	    });

	    // A malformed "info" string, or a missing "setting", "content_name", "value" or
	    // "save_url", throws JSONException and closes the screen.
	    try {
		    String infoString = getIntent().getStringExtra("info");
	        Log.e("test", "********************************************");
		    Log.e("test", "WriteBoardActivity, infoString:" + infoString);
		    JSONObject info = new JSONObject(infoString);

		    JSONObject setting = info.getJSONObject("setting");
		    if (setting.has("title"))
		    	((TextView)findViewById(R.id.title)).setText(setting.getString("title"));
		    if (setting.has("cancel_btn_text"))
				btnCancel.setText(setting.getString("cancel_btn_text"));
		    if (setting.has("save_btn_text"))
		    btnSave.setText(setting.getString("save_btn_text"));
		    if (setting.has("content_hint"))
		    content.setHint(setting.getString("content_hint"));
		    // content_name is required because getString throws when it is absent; the other
		    // setting keys are optional.
		    contentName = setting.getString("content_name");

		    // The photo and video buttons become visible only when a field name for them is
		    // configured.
		    if (setting.has("photo_name")) {
			    photoName = setting.getString("photo_name");
			    findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
		    }

		    if (setting.has("video_name")) {
			    videoName = setting.getString("video_name");
			    findViewById(R.id.btn_video).setVisibility(View.VISIBLE);
		    }

		    JSONObject value = info.getJSONObject("value");
		    req = new Client.ReqWriteBoard();
		    req.actionUrl = setting.getString("save_url");

		    // Keeps each entry whose string form is neither empty nor "null", so JSON nulls are
		    // dropped. The original value object is stored, not its string form. Example:
		    // {"board_id":5,"memo":""} gives names [board_id] and values [5].
		    Iterator<String> keysIt = value.keys();
		    while (keysIt.hasNext()) {
			    String key = keysIt.next();
			    String val = value.get(key).toString();
			    if (!val.equals("null") && !val.isEmpty()) {
				    req.names.add(key);
				    req.values.add(value.get(key));
			    }
		    }


			// Mode "notice" adds notice=1 and mode "memo" adds notice=2, while any other mode adds
			// neither. The mode entry itself stays in the request if the loop kept it.
			if(value.has("mode")){
				if(value.getString("mode").equalsIgnoreCase("notice"))
				{
					Log.e("test", "notice!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					req.names.add("notice");
					req.values.add("1");
				}
			}

		    if(value.has("mode")){
			    if(value.getString("mode").equalsIgnoreCase("memo"))
			    {
				    Log.e("test", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@memo");
				    req.names.add("notice");
				    req.values.add("2");
			    }
		    }
		    valueFields = req.names.size();

	    } catch (JSONException e) {
		    e.printStackTrace();
		    finish();
	    }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Shown once any image, from the camera or the album, is attached.
		View photoInfo = findViewById(R.id.photo_info);
		Log.d("SmartPortal", "onActivityResult, resultCode:" + resultCode);

		switch (requestCode) {
			case REQ_CAMERA:
				if (resultCode == RESULT_OK) {
					if (files != null) {
						System.out.println("camera 111111=====> ");
						// When album files are present, the label shows a count that includes the
						// capture. Example: 2 album files plus a capture gives 3. Without album
						// files, the label shows the capture's file name.
						int fileCnt = files.size() + 1;
						selectFile.setText(String.format(getString(R.string.select_files), String.format(getString(R.string.select_files_cnt), fileCnt)));
						photoInfo.setVisibility(View.VISIBLE);
					} else if (tmpCaptureFile != null) {
						System.out.println("camera 22222=====> " + tmpCaptureFile.getName());
						selectFile.setText(String.format(getString(R.string.select_files), tmpCaptureFile.getName()));
						photoInfo.setVisibility(View.VISIBLE);
					}
				} else {
					tmpCaptureFile = null;
				}
				break;
			case REQ_SEL_IMGS:
				// the album screen reports a selection with result code 1
				if (resultCode == RESULT_FIRST_USER) {
					// The album's list replaces the old one, but an earlier camera capture still
					// counts. Example: 1 album file plus a capture shows the count 2, while 1 file
					// alone shows its name.
					if (files != null && files.size() > 0)
						files.clear();
					files = (ArrayList<File>) data.getSerializableExtra("files");
					int fileCnt = files.size() + (tmpCaptureFile == null ? 0 : 1);
					selectFile.setText(String.format(getString(R.string.select_files), fileCnt > 1 ? String.format(getString(R.string.select_files_cnt), fileCnt) : files.get(0).getName()));
					photoInfo.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the image copies made during saves.
		Utils.deleteRecursive(new File(getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH));
		super.onDestroy();
	}

	@Override
	public void onSubmit(Client.Req req, Client.Res res) {
		super.onSubmit(req, res);

		System.out.println("req_ ========> " + res.err);
		// Any error code other than 0 counts as a failure, the app's own 100-102 included. Save is
		// re-enabled so the user can try again.
		if (res.err != Client.ERR_SUCCESS) {
			btnSave.setEnabled(true);
			Toast.makeText(this, String.format(getString(R.string.write_save_fail), res.err), Toast.LENGTH_LONG).show();
			return;
		}
			// Only a board-write response closes the screen. RESULT_FIRST_USER lets the caller
			// know a post was saved.
			if (req instanceof Client.ReqWriteBoard) {
				setResult(RESULT_FIRST_USER);
				finish();
			}

	}

	@Override
	public void onClick(View v) {
		// This panel's visibility decides at save time whether the video URL is sent.
		final View layoutVideoInfo = findViewById(R.id.video_info);

		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_photo:
			case R.id.img_photo:
				System.out.println("image photo =====> ");
				// The popup's actions follow the order of the select_picture entries: the first
				// opens the camera, the second opens the album screen. Whichever camera helper
				// matches the SDK level, its result becomes tmpCaptureFile.
				Utils.showPopupListWithAction(this, R.string.app_name, R.color.talk_ab_background,
						getResources().getStringArray(R.array.select_picture),

						new Runnable[] {
								new Runnable() {
									@Override
									public void run() {
									if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
										tmpCaptureFile = Utils.openCamera(WriteBoardActivity.this, REQ_CAMERA);
									}
									else{
										tmpCaptureFile = Utils.callCamera(WriteBoardActivity.this, REQ_CAMERA);
										System.out.println("tmpCaptureFile =======> " + tmpCaptureFile);
									}
								}},
								new Runnable() {
									@Override
									public void run() {
										startActivityForResult(new Intent(WriteBoardActivity.this, TalkAlbumActivity.class), REQ_SEL_IMGS);
								}}}).show();
				break;
			case R.id.btn_video:
			case R.id.img_video:
				// Toggles the video URL panel; opening it moves focus to the URL field.
				if (layoutVideoInfo.getVisibility() == View.VISIBLE)
					layoutVideoInfo.setVisibility(View.GONE);
				else {
					layoutVideoInfo.setVisibility(View.VISIBLE);
					findViewById(R.id.video_url).requestFocus();
				}
				break;
			case R.id.btn_save:
				Log.e("web", "btnSaveClick" + "\t\t\t" + "::" + "\t\t");
				// Disabled so a second tap can't start another save while one is pending. onSubmit
				// turns it back on only after a failure.
				btnSave.setEnabled(false);
				showProgress();

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread. The text and video fields are appended to the
						// shared req built in onCreate, after a failed try's are dropped.
						req.names.subList(valueFields, req.names.size()).clear();
						req.values.subList(valueFields, req.values.size()).clear();
						req.names.add(contentName);
						req.values.add(content.getText().toString());
						// The video URL is sent under videoName only while its panel is visible,
						// so text typed before hiding the panel is left out.
						if (layoutVideoInfo.getVisibility() == View.VISIBLE) {
							EditText videoEdit = findViewById(R.id.video_url);
							req.names.add(videoName);
							req.values.add(videoEdit.getText().toString());
						}
						// The temp folder is created only when at least one image is attached.
						if (tmpCaptureFile != null || (files != null && files.size() > 0))
							Utils.createFolderInFiles(WriteBoardActivity.this, TMP_IMG_PATH);
						if (tmpCaptureFile != null) {
							// Each image is copied under its own file name into the temp folder.
							// Its copy is added to the request under photoName in the copy's
							// completion callback, so several images appear as repeated photoName
							// fields.
							final File f = new File(getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH + File.separator + tmpCaptureFile.getName());
							Utils.copyBitmapFileWithCompleteAction(tmpCaptureFile, f, new Runnable(){
								@Override public void run(){
									req.names.add(photoName);
									req.values.add(f);
								}
							});
						}
						if (files != null) {
							for (File file : files) {
								final File f = new File(getFilesDir().getAbsolutePath() + File.separator + TMP_IMG_PATH + File.separator + file.getName());
								Utils.copyBitmapFileWithCompleteAction(file, f, new Runnable(){
									@Override public void run(){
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
								// The request now holds the seeded value fields, the content, an
								// optional video URL and any image copies.
								startSubmit(req);
							}
						});
					}
				}).start();

				hideProgress();
				break;
			// Each link button opens its address with ACTION_VIEW in whatever app handles it.
			case R.id.btn_ytube:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com")));
				break;
			case R.id.btn_wechat:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://wechat.com")));
				break;
			case R.id.btn_twitter:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://twitter.com")));
				break;
			case R.id.btn_facebook:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://facebook.com")));
				break;
			case R.id.btn_band:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://band.us")));
				break;
			case R.id.btn_katalk:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("kakaotalk://launch")));
				break;
			default:
				break;
		}
	}

	/**
	 * Turns an image Uri into a File by finding its filesystem path. A path containing ':' is
	 * treated as a document Uri: the text after the first colon of the document id becomes the
	 * image _ID, and the DATA column is looked up in external images, so "image:42" looks up _ID
	 * 42. Other content Uris query their own DATA column, and any other scheme uses the Uri's
	 * path. When no row is found, the path stays empty.
	 */
	private File uriToFile(Uri uri) {
		String uriPathString = "";
        if (uri.getPath().contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String[] column = { MediaStore.Images.Media.DATA };
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                uriPathString = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            if (uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    uriPathString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } else {
                uriPathString = uri.getPath();
            }
        }
        return new File(uriPathString);
    }
}
