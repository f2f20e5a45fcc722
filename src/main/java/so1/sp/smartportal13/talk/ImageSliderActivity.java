package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * The images of one thread (extras threadId, clientThreadId), in the order of the chat, opened on
 * the tapped one (extra fileName). An image can be deleted with its talk; when that leaves the
 * thread without any talk, the result is 1 and the caller deletes the thread.
 */
public class ImageSliderActivity extends Activity implements View.OnClickListener {
    static final int MAX_IMG_PX = 1280;

    long threadId, clientThreadId;
    TalkDatabaseHelper dbHelper;
    ArrayList<TalkDatabaseHelper.Talk> talks = new ArrayList<TalkDatabaseHelper.Talk>();
    ViewPager pager;
    ImagePagerAdapter adapter;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);

        threadId = getIntent().getLongExtra("threadId", -1);
        clientThreadId = getIntent().getLongExtra("clientThreadId", -1);
        String fileName = getIntent().getStringExtra("fileName");
        dbHelper = TalkDatabaseHelper.getInstance(this);

        // the thread's image talks whose file is still there (old ones are cleared after 14 days)
        int start = 0;
        Cursor c = queryTalks(Integer.MAX_VALUE);
        while (c.moveToNext()) {
            TalkDatabaseHelper.Talk t = TalkDatabaseHelper.genTalk(c);
            if (t.type == 3 && t.path != null && !t.path.endsWith("emo") && Utils.existFile(t.path)) {
                if (fileName != null && t.path.endsWith(File.separator + fileName)) {
                    start = talks.size();
                }
                talks.add(t);
            }
        }
        c.close();

        if (talks.isEmpty()) {
            finish();
            return;
        }

        title = (TextView) findViewById(R.id.str_id);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        pager.setCurrentItem(start, false);
        updateTitle();
    }

    /**
     * The newest limit talks of the thread, by its server id or, without one, by its local id.
     */
    Cursor queryTalks(long limit) {
        if (threadId == -1) {
            return dbHelper.queryTalksByClientThreadId(clientThreadId, limit);
        }
        return dbHelper.queryTalksByThreadId(threadId, limit);
    }

    void updateTitle() {
        title.setText(getString(R.string.limit_formatted_cnt, pager.getCurrentItem() + 1, talks.size()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_close:
            finish();
            break;
        case R.id.btn_delete:
            Utils.confirm(this, R.string.delete_talk, R.string.del_sel_talk, R.string.delete, new Runnable() {
                @Override
                public void run() {
                    deleteCurrent();
                }
            }).show();
            break;
        }
    }

    /**
     * Deletes the image shown and its talk, then brings the thread's last talk up to date.
     */
    void deleteCurrent() {
        TalkDatabaseHelper.Talk t = talks.remove(pager.getCurrentItem());
        dbHelper.deleteTalkById(t.id);
        new File(t.path).delete();

        Cursor c = queryTalks(1);
        if (c.moveToLast()) {
            if (threadId != -1) {
                TalkDatabaseHelper.Talk last = TalkDatabaseHelper.genTalk(c);
                TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
                thread.date = last.date;
                thread.last = last.body;
                dbHelper.updateThread(thread, threadId);
            }
        } else {
            setResult(1);
        }
        c.close();

        if (talks.isEmpty()) {
            finish();
            return;
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return talks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(ImageSliderActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(Utils.smallBitmap(talks.get(position).path, 1, MAX_IMG_PX));
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // rebuilds the pages after a delete
            return POSITION_NONE;
        }
    }
}
