/*
 * Collects the emoticon files from two folders, sorts them with NameAsc, turns each into a preview
 * bitmap and shows them in a grid, or the empty text when none decoded. All bitmaps are decoded up
 * front in onCreate on the main thread, and the adapter only hands out the ones already held.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * The emoticons this phone holds: the .png and .emo (GIF) files in the cache folder and in the
 * Mecon folder, the same files the chat's emoticon panel looks for.
 */
public class EmoActivity extends Activity implements View.OnClickListener {
    /**
     * Previews in sorted order; a file that fails to decode leaves no entry, so grid positions
     * follow this list, not the file list.
     */
    ArrayList<Bitmap> emos = new ArrayList<Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emo);

        ((TextView) findViewById(R.id.str_id)).setText(R.string.talk_emo_title);
        findViewById(R.id.btn_close).setOnClickListener(this);

        ArrayList<File> files = new ArrayList<File>();
        addEmoFiles(files, getCacheDir());
        addEmoFiles(files, new File(Constant.MECON_PATH));
        // Both folders' files are merged into one list before sorting, so the order runs across
        // the two folders.
        Collections.sort(files, new com.quariren.lib.Utils.NameAsc());
        for (File f : files) {
            // .emo files are GIFs, so only their first frame is shown; the others are loaded
            // through Utils.smallBitmap.
            Bitmap bm = f.getName().endsWith("emo") ? firstFrame(f) : Utils.smallBitmap(f.getPath(), 1, 200);
            if (bm != null) {
                emos.add(bm);
            }
        }

        findViewById(R.id.text).setVisibility(emos.isEmpty() ? View.VISIBLE : View.GONE);
        ((GridView) findViewById(R.id.grid_emo)).setAdapter(new EmoGridAdapter());
    }

    static void addEmoFiles(ArrayList<File> files, File folder) {
        File[] list = folder.listFiles();
        // listFiles gives null for a folder that does not exist or cannot be read, which leaves
        // the list unchanged.
        if (list == null) {
            return;
        }
        for (File f : list) {
            String name = f.getName();
            // Matching is by the end of the name, and any name containing "thumb" is skipped.
            if (!name.contains("thumb") && (name.endsWith("png") || name.endsWith("emo"))) {
                files.add(f);
            }
        }
    }

    static Bitmap firstFrame(File f) {
        GifDecoder decoder = new GifDecoder();
        try {
            // read closes the stream itself; a file that is not a GIF gives no frames, and
            // getFrame(0) then returns null.
            decoder.read(new FileInputStream(f));
        } catch (IOException e) {
            return null;
        }
        return decoder.getFrame(0);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    class EmoGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return emos.size();
        }

        @Override
        public Object getItem(int position) {
            return emos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the cell the grid passes back; a new cell is 72 dp tall and fills the column
            // width.
            ImageView iv = (ImageView) convertView;
            if (iv == null) {
                iv = new ImageView(EmoActivity.this);
                int size = (int) Utils.convertDpToPixel(72, EmoActivity.this);
                iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            iv.setImageBitmap(emos.get(position));
            return iv;
        }
    }
}
