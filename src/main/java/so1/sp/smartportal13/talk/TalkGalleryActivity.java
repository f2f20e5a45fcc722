/*
 * Shows a grid of image files from one album folder, or from every image row in the media store,
 * and returns up to MAX_SEL_IMG chosen files to the caller. loadGallery fills files, then the grid
 * adapter is attached; GalleryGridAdapter builds each cell from files, selectIds and the bitmap
 * cache. Thumbnails are requested from GalleryImageLoader, which reports back through mHandler;
 * finished bitmaps are cached by grid position in loadedImgs with lastIdx as their eviction order.
 * During a fast fling, loading is paused and requests are parked in imgViews until scrolling
 * settles. Long-press deletes a file and renumbers the positions held in selectIds and the cache.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.GalleryImageLoader.Item;

public class TalkGalleryActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    GestureDetector gestureScanner;
    
    /**
     * Read from the "album" intent extra; its name goes into the title, bucketId picks the image
     * source, and recentImgUri locates the folder to list.
     */
    TalkAlbumActivity.Album album;

    Button btnSend;

    TextView title;
    
    GalleryGridAdapter gridAdapter;

    ArrayList<File> files;

    /**
     * Grid positions, i.e. indexes into files, that the user has marked; each cell's view tag is
     * its position, so these match.
     */
    HashSet<Integer> selectIds = new HashSet<Integer>();

    static final int MAX_SEL_IMG = 10, MAX_LOADED_IMG = 50;

    /**
     * False while a fling exceeds the speed limit; getView then queues thumbnail requests in
     * imgViews instead of loading them, and cached bitmaps are not shown.
     */
    boolean doLoadImg = true;

    /**
     * Thumbnail cache keyed by grid position, so any change to the order of files invalidates it.
     */
    SparseArray<Bitmap> loadedImgs = new SparseArray<Bitmap>();

    ArrayList<Integer> lastIdx = new ArrayList<Integer>();

    /**
     * Pending requests parked during a fast fling, keyed by ImageView: a recycled view asked for
     * again replaces its older entry, so only its newest position is loaded.
     */
    HashMap<ImageView, Item> imgViews = new HashMap<ImageView, Item>();

    /**
     * Copies and clears the queue under the lock, so the loader calls below run without holding it
     * and later requests start a new queue.
     */
    void loadDelayedImgs() {
        ArrayList<Item> itemList = new ArrayList<Item>();
        synchronized (imgViews) {
        	for (ImageView view : imgViews.keySet()) {
                itemList.add(imgViews.get(view));
            }
        	
        	imgViews.clear();
        }
        
        if (itemList.size() == 0) return;

        // Orders the batch by scroll direction: with isUp false, positions 3, 7, 5 come out as 7,
        // 5, 3; with isUp true, as 3, 5, 7.
        Collections.sort(itemList, new Comparator<Item>() {
            @Override
            public int compare(Item oa, Item ob) {
                if ((!isUp && oa.mIdx < ob.mIdx) || (isUp && oa.mIdx > ob.mIdx)) {
                    return 1;
                } else if (oa.mIdx == ob.mIdx) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        for (Item item : itemList) {
            galleryLoader.loadImage(item);
        }
    }

    final int REQ_DELETE = 13244;

    final int MSG_SET_TITLE = 100;

    /**
     * Built with no Looper argument during activity construction, so it binds to that thread's
     * looper; loader results and title updates from loadGallery both reach the UI through it.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == GalleryImageLoader.MSG_IMAGE_LOADED) {
                Item item = (Item) msg.obj;
                // A recycled ImageView may now be tagged with another position; a result for the
                // old position is dropped, neither shown nor cached.
                int tag = ((Integer) item.mView.getTag()).intValue();
                if (tag == item.mIdx) {
                    if (item.mBitmap != null) {
                        // The cache holds at most MAX_LOADED_IMG bitmaps; lastIdx keeps insertion
                        // order, so the oldest one put is evicted first. A position loaded again
                        // only moves to the end of lastIdx.
                        if (loadedImgs.indexOfKey(item.mIdx) >= 0) {
                            lastIdx.remove((Integer) item.mIdx);
                        } else if (loadedImgs.size() >= MAX_LOADED_IMG) {
                            loadedImgs.remove(lastIdx.remove(0).intValue());
                        }

                        loadedImgs.put(item.mIdx, item.mBitmap);
                        lastIdx.add(item.mIdx);

                        item.mView.setImageBitmap(item.mBitmap);
                    } else {
                        item.mView.setImageResource(R.drawable.no_img);
                    }
                }
            } else if (msg.what == MSG_SET_TITLE) {
                setColoredTitleAndEnableSendBtn(msg.arg1);
            }
        };
    };

    GalleryImageLoader galleryLoader = new GalleryImageLoader(mHandler, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_gallery);

        gestureScanner = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    final float velocityY) {
                Log.d("SmartPortal", "velocityY:" + velocityY);
                // Above 10000 pixels per second the loader is stopped and new requests are queued;
                // a slower fling turns loading back on.
                if (Math.abs(velocityY) > 10000) {
                    doLoadImg = false;
                    galleryLoader.stop();
                } else {
                    doLoadImg = true;
                }

                // A negative velocityY sets isUp, which later makes the queued load run from the
                // lowest position upward.
                if (velocityY < 0) {
                    isUp = true;
                } else {
                    isUp = false;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        Intent intent = getIntent();

        title = (TextView) findViewById(R.id.title);        
        btnSend = (Button) findViewById(R.id.btn_send);

        album = intent.getParcelableExtra("album");

        title.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid_gallery);

        gridAdapter = new GalleryGridAdapter();

        // Returning false lets the grid still handle the touch and scroll; the detector only
        // observes it.
        gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureScanner.onTouchEvent(event);
				return false;
			}
		});
        
        gridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d("SmartPortal", "scrollState:" + scrollState);
			    // Queued requests run when a fling starts while loading is on, or when scrolling
			    // stops with requests still waiting; both cases turn loading back on first.
			    if ((scrollState == OnScrollListener.SCROLL_STATE_FLING && doLoadImg)
			            || (scrollState == OnScrollListener.SCROLL_STATE_IDLE && imgViews.size() > 0)) {
			        doLoadImg = true;
			        loadDelayedImgs();
			    }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
        
        // The first runnable fills files, the second attaches the adapter and hides the progress;
        // getCount treats a null list as empty.
        RefreshTask task = new RefreshTask(new Runnable() {
			@Override
			public void run() {
				loadGallery();
			}
		}, new Runnable() {
			@Override
			public void run() {
				 gridView.setAdapter(gridAdapter);
				 hideProgress();
			}
		});
        
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result code back to the caller and closes this screen as well.
        if(requestCode == REQ_DELETE && resultCode == RESULT_FIRST_USER){
        	System.out.println("talkGalleyActivity onActivityResult =====> ");
        	setResult(RESULT_FIRST_USER);
			finish();
        }
    }

    /**
     * The title shows the album name and the count out of MAX_SEL_IMG; Send is enabled only for a
     * count above zero.
     */
    void setColoredTitleAndEnableSendBtn(int size) {
        Spanned coloredTitle = Utils.getColoredTitleWithTwoValue(TalkGalleryActivity.this, album.name,
                R.color.color_6, getString(R.string.limit_formatted_cnt), R.color.talk_cnt_color,
                size, MAX_SEL_IMG);
        btnSend.setEnabled(size > 0);
        title.setText(coloredTitle);
    }

    GridView gridView;

    void loadGallery() {
        files = new ArrayList<File>();

        String[] extensions = { "jpg", "png", "gif", "jpeg" };

        String recentPath = Uri.parse(album.recentImgUri).getPath();

        // A bucketId of -1 lists every media-store row whose media_type is 1, taking each file
        // path from the _data column.
        if (album.bucketId == -1) {
            Cursor c = getContentResolver().query(TalkAlbumActivity.baseUri,
                    new String[] { "_data" }, "media_type in (1)", null,
                    "bucket_display_name desc, _display_name desc");

            if (c.moveToFirst()) {
                do {
                    String imagePath = Uri.parse(c.getString(0)).getPath();
                    files.add(new File(imagePath));
                } while (c.moveToNext());
            }
            c.close();
        } else {
            // The folder is the parent of the album's recent image, e.g. a path ending in
            // Camera/a.jpg gives the Camera directory.
            String path = recentPath.substring(0, recentPath.lastIndexOf(File.separator));
            File[] folderFiles = (new File(path)).listFiles();

            // Extension matching is case-sensitive, so a name ending in JPG is not listed.
            for (File f : folderFiles) {
                for (String ext : extensions) {
                    if (f.getPath().endsWith(ext)) {
                        files.add(f);
                        break;
                    }
                }
            }
        }

        // The final order comes from the ModifiedDate comparator and overrides the query's own
        // sort order.
        Collections.sort(files, new com.quariren.lib.Utils.ModifiedDate());
        // Resets the title to zero selected through the handler, so the view update runs on the
        // handler's thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, 0, -1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        galleryLoader.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_item:
                ImageView selImg = (ImageView) v.findViewById(R.id.sel_img);

                // At the limit, a tap on an unselected item adds nothing and shows no mark.
                if (selImg.isSelected()) {
                    selImg.setVisibility(View.GONE);
                    selectIds.remove((Integer) v.getTag());
                } else {
                    // Selection stops at MAX_SEL_IMG; further taps on unselected items add
                    // nothing and leave them unmarked.
                    if (selectIds.size() < MAX_SEL_IMG) {
                        selImg.setVisibility(View.VISIBLE);
                        selectIds.add((Integer) v.getTag());
                    }
                }

                // The flag is flipped only when the item was selected or has just been added; with
                // 10 already chosen, an unselected item stays unselected.
                if (selImg.isSelected() || selectIds.contains((Integer) v.getTag())) {
                    selImg.setSelected(!selImg.isSelected());
                }

                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, selectIds.size(), -1));
                break;
            case R.id.title:
                finish();
                break;
            case R.id.btn_send:
                Intent intent = new Intent();

                ArrayList<File> selectedFiles = new ArrayList<File>();
                // The files come out in HashSet order, not in tap order or grid order.
                for (Integer idx : selectIds) {
                    selectedFiles.add(files.get(idx.intValue()));
                }

                // Sent as a Serializable ArrayList under the "files" key, with RESULT_FIRST_USER
                // as the result code.
                intent.putExtra("files", selectedFiles);

                setResult(RESULT_FIRST_USER, intent);
                finish();
                break;
        }
    }
    
    // Scroll direction of the last fling; decides the order delayed images are loaded in
    boolean isUp = false;
    
    class GalleryGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(TalkGalleryActivity.this, R.layout.talk_gallery_item,
                        null);

            // The cell and photo views both carry the position; onClick, onLongClick and the image
            // handler read them back as Integer.
            convertView.setTag(position);
            convertView.setOnClickListener(TalkGalleryActivity.this);
            convertView.setOnLongClickListener(TalkGalleryActivity.this);

            ImageView photoImg = (ImageView) convertView.findViewById(R.id.photo);
            ImageView selImg = (ImageView) convertView.findViewById(R.id.sel_img);

            photoImg.setTag(position);

            // Recycled cells keep their old mark state, so it is always reset from selectIds.
            if (selectIds.contains(position)) {
                selImg.setSelected(true);
                selImg.setVisibility(View.VISIBLE);
            } else {
                selImg.setSelected(false);
                selImg.setVisibility(View.GONE);
            }

            final File file = (File) getItem(position);
            Bitmap bm = loadedImgs.get(position);

            // A cached bitmap is used only while loading is on; during a fast fling the cell shows
            // the placeholder.
            if (bm != null && doLoadImg) {
                photoImg.setImageBitmap(bm);
            } else {
                photoImg.setImageResource(R.drawable.no_img);

                String path = file.getAbsolutePath();

                // Files that no longer exist keep the placeholder and are never requested.
                if (Utils.existFile(path)) {
                    if (doLoadImg == false){ 
                    	synchronized (imgViews) {
                    		imgViews.put(photoImg, new Item(photoImg, path, -1, position));
                        }
                    }
                    else {
                        galleryLoader.loadImage(photoImg, path, -1, position);
                    }
                }
            }

            return convertView;
        }
    }

	@Override
	public boolean onLongClick(final View v) {	
		String[] items = new String[]{getString(R.string.delete)};

		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates at once for 200 ms; the repeat index -1 plays the pattern once.
		long[] pattern = { 0, 200 };
		vibrator.vibrate(pattern, -1);
		
		Utils.showPopupListWithAction(this, R.string.select_work, -1, items, new Runnable[] { new Runnable() {
			@Override
			public void run() {	
				int idx = (Integer)v.getTag();
				// The entry is removed from the list only when the file delete succeeds; later
				// positions then shift down by one, in the selections too, and the cached
				// thumbnails, kept by position, are dropped.
				if(files.get(idx).delete()){
					// idx is an unboxed int here, so List.remove(int) deletes by index rather than
					// by value.
					files.remove(idx);
					// With selections {2, 5, 8}, deleting position 5 leaves {2, 7}.
					HashSet<Integer> shifted = new HashSet<Integer>();
					for (Integer sel : selectIds) {
						if (sel != idx) shifted.add(sel > idx ? sel - 1 : sel);
					}
					selectIds = shifted;
					loadedImgs.clear();
					lastIdx.clear();
				    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TITLE, selectIds.size(), -1));
					gridAdapter.notifyDataSetChanged();
				}
			}
		} }).show();
		
		return true;
	}
}
