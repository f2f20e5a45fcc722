/*
 * Lists the device's image albums, then opens TalkGalleryActivity for the picked album and passes
 * its selection back to the caller. onCreate queries the distinct media-store buckets that hold
 * images and counts each bucket's images with a second query. It also puts an "all" entry first,
 * whose count is the sum of the others. AlbumAdapter renders that list and attaches click handling
 * to rows with images; a click starts the gallery for result, and a RESULT_FIRST_USER reply is
 * forwarded before finishing. Thumbnail loads are tracked in taskMap and cleared, along with the
 * bucket cursor, in onDestroy.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

public class TalkAlbumActivity extends Activity implements View.OnClickListener {

    /**
     * Only used to match the gallery reply in onActivityResult.
     */
    final int REQ_SEL_IMGS = 13236;

    static final String EXTERNAL_MEDIA = "external";

    public static final Uri baseUri = MediaStore.Files.getContentUri(EXTERNAL_MEDIA);

    /**
     * The "distinct" prefix on the first column makes the query return each bucket once instead of
     * one row per file.
     */
    public static final String[] PROJECTION_BUCKET = {
            "distinct " + MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    /**
     * These constants match the projection order.
     */
    static final int IDX_BUCKET_ID = 0, IDX_DISPLAY_NAME = 1;

    /**
     * Stays open until onDestroy closes it.
     */
    Cursor cursor;
    ArrayList<Album> allAlbums;

    AlbumAdapter albumAdapter = null;
    ListView albumList;

    /**
     * Keyed by photo path, so Utils can track each load per path.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_album);

        findViewById(R.id.title).setOnClickListener(this);

        cursor = this.getContentResolver().query(baseUri, PROJECTION_BUCKET,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " in ("
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")", null,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " desc");

        allAlbums = new ArrayList<Album>();
        // A synthetic entry with bucketId -1 at position 0. Its count sums all buckets: for
        // example, buckets of 3 and 5 images give 8. Its cover is taken from the last bucket with
        // images, in descending name order.
        Album all = new Album();
        all.bucketId = -1;
        all.name = getString(R.string.album_all_view);
        all.cnt = 0;
        allAlbums.add(all);

        if (cursor.moveToFirst()) {
            do {
                Album album = new Album();
                album.bucketId = cursor.getInt(IDX_BUCKET_ID);
                album.name = cursor.getString(IDX_DISPLAY_NAME);
                album.cnt = 0;

                // count(*) makes this an aggregate query with a single row. The DATA value comes
                // from one row of that bucket and serves as the album's cover path.
                Cursor countCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"count(*)", MediaStore.MediaColumns.DATA},
                        MediaStore.Images.Media.BUCKET_ID + " = " + album.bucketId, null,
                        null);
                if (countCursor.moveToFirst()) {
                    album.cnt = countCursor.getInt(0);
                    album.recentImgUri = countCursor.getString(1);
                    all.cnt += album.cnt;
                    // Empty buckets don't replace the "all" cover.
                    if (album.cnt > 0)
                        all.recentImgUri = album.recentImgUri;
                }
                countCursor.close();
                allAlbums.add(album);
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }

        albumAdapter = new AlbumAdapter();
        albumList = (ListView) findViewById(R.id.talk_album_list);
        albumList.setAdapter(albumAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The gallery's result intent is forwarded unchanged with the same code.
        if (requestCode == REQ_SEL_IMGS && resultCode == Activity.RESULT_FIRST_USER) {    //이미지 선택한 경우
            System.out.println("talkAlbumActivity onActivityResult =====> ");
            setResult(Activity.RESULT_FIRST_USER, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                finish();
                break;
            // The row's tag holds its Album, set in getView.
            case R.id.list_item:
                Intent gallery = new Intent(this, TalkGalleryActivity.class);
                gallery.putExtra("album", (Album) v.getTag());
                startActivityForResult(gallery, REQ_SEL_IMGS);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the bucket cursor and stops thumbnail loads started by the adapter.
        cursor.close();
        Utils.clearImageLoaderTask(taskMap);
    }

    class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allAlbums == null ? 0 : allAlbums.size();
        }

        @Override
        public Album getItem(int position) {
            return allAlbums.get(position);
        }

        /**
         * Every row reports the same id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the tag, texts and listener are set again on each call.
            if (convertView == null) {
                convertView = View.inflate(TalkAlbumActivity.this, R.layout.talk_album_list_item, null);
            }
            Album album = getItem(position);
            convertView.setTag(album);
            // Rows are given a click listener when their album has images.
            if (album.cnt > 0) {
                convertView.setOnClickListener(TalkAlbumActivity.this);
            }

            ImageView photoView = (ImageView) convertView.findViewById(R.id.photo);
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            TextView cntView = (TextView) convertView.findViewById(R.id.cnt);

            nameView.setText(album.name);
            cntView.setText(album.cnt + "");

            if (album.recentImgUri != null && !album.recentImgUri.isEmpty()) {
                // getPath turns the stored value into a file path for the loader, and thumbnails
                // are requested at 200x200.
                Uri uri = Uri.parse(album.recentImgUri);
                String photoPath = uri.getPath();

                ImageLoaderTask task = new ImageLoaderTask(photoPath, photoView);
                task.setThumbnail(200, 200);
                Utils.addImageLoaderTaskAndExec(taskMap, photoPath, task);
            }
            return convertView;
        }
    }

    /**
     * Carries an album to TalkGalleryActivity. Parcel order is bucketId, name, cnt, recentImgUri;
     * writeToParcel and the Parcel constructor must keep that order identical.
     */
    public static class Album implements Parcelable {
        long bucketId;
        String name, recentImgUri;
        int cnt;

        public Album() {
        }

        public Album(Parcel in) {
            bucketId = in.readLong();
            name = in.readString();
            cnt = in.readInt();
            recentImgUri = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(bucketId);
            dest.writeString(name);
            dest.writeInt(cnt);
            dest.writeString(recentImgUri);
        }

        public static final Creator<Album> CREATOR = new Creator<Album>() {
            @Override
            public Album createFromParcel(Parcel in) {
                return new Album(in);
            }

            @Override
            public Album[] newArray(int size) {
                return new Album[size];
            }
        };
    }
}
