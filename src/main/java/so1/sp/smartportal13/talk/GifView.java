/*
 * ImageView that plays an animated GIF. GifDecoder reads the frames, a background thread steps
 * through them, and each frame is set on the view through a Handler posting to the thread that
 * created the view. setInputStream reads the whole stream and starts playback at once.
 * setPlayCount limits the number of loops, and stop ends playback and clears the decoded frames.
 * isPlaying reports whether decoded frames are present, not whether the thread is still running.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

class GifView extends ImageView {


    private boolean isPlayingGif = false;
    private GifDecoder gifDecoder;
    private Bitmap frame = null;
    final Handler handler = new Handler();

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public boolean isPlaying() {
        return gifDecoder!=null&&gifDecoder.frames!=null && gifDecoder.frames.size()>0;
    }

    public void setInputStream(InputStream gifInputStream) {
        gifDecoder = new GifDecoder();
        gifDecoder.read(gifInputStream);
        playGif();
    }

    /**
     * -1 loops forever; a positive count plays that many passes; zero is rejected.
     */
    int playCnt = -1;
    public void setPlayCount(int count) {
        if (count==0)
            throw new RuntimeException("no zero");

        playCnt = count;
    }
    public void stop() {
        // The animation thread sees the flag at its next frame or pass and returns.
        isPlayingGif = false;
        if (gifDecoder!=null&&gifDecoder.frames!=null&&gifDecoder.frames.size()>0)
            gifDecoder.frames.clear();
    }

    private void playGif() {
        isPlayingGif = true;
        Runnable updateDisplayedImage = new Runnable() {
            @Override
            public void run() {
                // The latest frame is read at post time, and recycled bitmaps are skipped.
                if (frame != null&&!frame.isRecycled()) {
                    setImageBitmap(frame);
                }
            }
        };

        Runnable animateGifImage = new Runnable() {
            public void run() {
                final int frameCount = gifDecoder.getFrameCount();
                int delay;
                for (; isPlayingGif; ) {
                    // Example: playCnt 2 plays two passes; at the start of the third it is 0 and
                    // playback stops.
                    if (playCnt!=-1) {      // 무한 반복이 아닌경우
                        if (playCnt==0) {   // 반복 횟수 모두 실행
                            isPlayingGif = false;
                            return;
                        }
                        playCnt--;
                    }
                    for (int i = 0; i < frameCount; i++) {
                        if (isPlayingGif == false)
                            break;

                        frame = gifDecoder.getFrame(i);
                        handler.post(updateDisplayedImage);
                        delay = gifDecoder.getDelay(i);
                        // Frames with a delay under 1 ms are shown back to back without sleeping.
                        if (delay < 1)
                            continue;

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };

        Thread animateGifThread = new Thread(animateGifImage);
        animateGifThread.start();
    }
}
