/*
 * Decodes image files on a single background thread and hands each bitmap back through a Handler
 * as a MSG_IMAGE_LOADED message whose obj is the Item. Each loadImage call queues an item under
 * the queue's lock and wakes the worker, starting it first if there is none. The worker takes
 * items in arrival order and makes a 200x200 thumbnail or a reduced full image, depending on
 * isThumbnail. stop sets the cancel flag under the same lock, wakes the worker and waits for it;
 * items still queued stay in the queue, and a later loadImage starts a new worker.
 */
package so1.sp.smartportal13.talk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;

import so1.sp.smartportal13.Utils;

public class GalleryImageLoader {

    Thread mWorker;
    boolean mCancel = false;
    Handler mHandler;
    ArrayList<Item> mQueue;
    public static final int MSG_IMAGE_LOADED = 10;
    boolean isThumbnail = false;

    public GalleryImageLoader(Handler handler, boolean isThumbnail) {
        mQueue = new ArrayList<Item>();
        mHandler = handler;
        this.isThumbnail = isThumbnail;
    }

    public void loadImage(String path, int pos, int screenIdx) {
        if (mWorker==null)
            start();

        synchronized (mQueue) {
            mQueue.add(new Item(path, pos, screenIdx));
            mQueue.notifyAll();
        }
    }

    public void loadImage(ImageView view, String path, int pos, int screenIdx) {
        if (mWorker==null)
            start();

        synchronized (mQueue) {
            mQueue.add(new Item(view, path, pos, screenIdx));
            mQueue.notifyAll();
        }
    }

    public void loadImage(Item item) {
        if (mWorker==null)
            start();

        synchronized (mQueue) {
            mQueue.add(item);
            mQueue.notifyAll();
        }
    }
    /**
     * No-op while a worker exists; otherwise clears the cancel flag so a loader stopped earlier
     * can run again.
     */
    void start() {
        if (mWorker!=null)
            return;

        mCancel = false;
        mWorker = new Thread(new WorkerThread());
        mWorker.setName("image-loader");
        mWorker.start();
    }

    /**
     * The flag is set inside the lock so a worker blocked in wait sees it when woken. join waits
     * until any decode in progress ends.
     */
    public void stop() {
        synchronized (mQueue) {
            mCancel = true;
            mQueue.notifyAll();
        }
        if (mWorker==null)
            return;

        try {
            mWorker.join();
            mWorker = null;
        } catch (InterruptedException e) {
        }
    }

    /**
     * pos and idx travel back with the bitmap so the handler can tell which slot the image belongs
     * to; the view is optional.
     */
    public static class Item {
        String mPath;
        int mPos;   // child position
        int mIdx;   // image screen index position
        Bitmap mBitmap;
        ImageView mView;

        Item(String path, int pos, int idx) {
            mPath = path;
            mPos = pos;
            mIdx = idx;
        }
        Item(ImageView view, String path, int pos, int idx) {
            mPath = path;
            mPos = pos;
            mIdx = idx;
            mView = view;
        }
    }

    class WorkerThread implements Runnable {

        @Override
        public void run() {
            Item item;

            while (true) {
                synchronized (mQueue) {
                    if (mCancel)
                        break;

                    // wait releases the lock while idle, and continue rechecks the cancel flag and
                    // the queue after each wakeup.
                    if (mQueue.isEmpty()) {
                        try {
                            mQueue.wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    // Items are taken from the front, so they load in arrival order.
                    item = mQueue.remove(0);
                }

                Bitmap bitmap = null;
                if (isThumbnail) {
                    bitmap = Utils.thumbnailBitmap(item.mPath, 200, 200);
                } else {
                    bitmap = Utils.readBmFromFile(item.mPath, 2, true);
                }

                // With no handler the decoded bitmap is dropped.
                if (mHandler!=null) {
                    Message msg = new Message();
                    msg.what = MSG_IMAGE_LOADED;
                    item.mBitmap = bitmap;
                    msg.obj = item;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}
