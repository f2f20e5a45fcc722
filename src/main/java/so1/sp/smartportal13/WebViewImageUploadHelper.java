package so1.sp.smartportal13;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the page's JS call open(command, id): it starts the picker, and the activity that owns the
 * web view hands the pick back (request 102 gallery, 103 camera, 1112 any file). The chosen file is
 * read and given to the page the way WebPageActivity's own photo pick does, as
 * open_photo_result(-1, command, fileName, id, base64Data, mimeType); -1 marks it as not one of
 * openPhoto's numbered slots. One instance keeps the pending pick between open and the result.
 */
public class WebViewImageUploadHelper {
    public static final int REQ_GALLERY = 102, REQ_CAMERA = 103, REQ_UP = 1112;
    public static final String CMD_CAMERA = "camera", CMD_UP = "up";

    private static WebViewImageUploadHelper instance;
    private Context context;
    private WebView webView;
    private String command, id;
    private File captureFile;

    public static synchronized WebViewImageUploadHelper getInstance(Context context, WebView webView) {
        if (instance == null) instance = new WebViewImageUploadHelper();
        instance.context = context;
        instance.webView = webView;
        return instance;
    }

    /** "camera" takes a photo, "up" picks any file, anything else picks an image from the gallery. */
    public void open(final String command, String id) {
        this.command = command;
        this.id = id;
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() { // called on the JS bridge thread
            @Override
            public void run() {
                captureFile = null;
                if (CMD_CAMERA.equalsIgnoreCase(command)) {
                    if (Build.VERSION.SDK_INT >= 23) captureFile = Utils.openCamera(activity, REQ_CAMERA);
                    else captureFile = Utils.callCamera(activity, REQ_CAMERA);
                } else if (CMD_UP.equalsIgnoreCase(command)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(WebPageActivity.CHOOSE_TYPE);
                    activity.startActivityForResult(intent, REQ_UP);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    activity.startActivityForResult(intent, REQ_GALLERY);
                }
            }
        });
    }

    /** A gallery pick; without a uri (cancelled, or a camera that wrote to its output file) it takes the capture, if any. */
    public void updateContent(Uri uri) {
        if (uri == null) updateContent();
        else handBack(uri);
    }

    /** The camera's capture; nothing when the camera was cancelled and wrote no file. */
    public void updateContent() {
        File f = captureFile;
        captureFile = null;
        if (f != null && f.length() > 0) handBack(Uri.fromFile(f));
    }

    /** Any picked file; a cancelled pick (null) does nothing. */
    public void updateContentUp(Uri uri) {
        if (uri != null) handBack(uri);
    }

    private void handBack(final Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        final WebView view = webView;
        final String cmd = command, target = id;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                InputStream is = null;
                try {
                    is = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = is.read(buf)) != -1) os.write(buf, 0, read);
                    String data = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
                    String name = fileName(resolver, uri);
                    return "javascript:open_photo_result(-1, '" + quote(cmd) + "', '" + quote(name) + "', '" + quote(target)
                            + "', '" + data + "', '" + quote(mimeType(resolver, uri, name)) + "');";
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String jsCmd) {
                if (jsCmd == null) return;
                if (Build.VERSION.SDK_INT >= 19) view.evaluateJavascript(jsCmd, null);
                else view.loadUrl(jsCmd);
            }
        }.execute();
    }

    static String fileName(ContentResolver resolver, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst() && c.getString(0) != null) return c.getString(0);
                } finally {
                    c.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    static String mimeType(ContentResolver resolver, Uri uri, String name) {
        String type = "content".equals(uri.getScheme()) ? resolver.getType(uri) : null;
        return type != null ? type : name == null ? "" : Utils.getMimeType(name);
    }

    /** Puts a value inside a single-quoted JS string. */
    static String quote(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
