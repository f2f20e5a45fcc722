package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;

/**
 * The threads tab of TalkActivity: the chats, newest first, each with its members' names, its last
 * talk and how many received talks are unread. It also opens the chat that TalkActivity was
 * started or re-entered for.
 */
public class ThreadsFragment extends BaseTalkFragment implements View.OnClickListener {
    /**
     * How many of a thread's newest talks are looked at for its unread count.
     */
    static final long NON_READ_LIMIT = 1000;

    ListView threadList;
    ThreadListAdapter threadAdapter;
    ArrayList<TalkDatabaseHelper.Thread> threads = new ArrayList<TalkDatabaseHelper.Thread>();
    ArrayList<Integer> nonReadCnts = new ArrayList<Integer>();
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    String sender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openTalk(getActivity().getIntent());
    }

    void onNewIntent(Intent intent) {
        openTalk(intent);
    }

    /**
     * Opens the chat with all the extras the intent carries (users, threadId, clientThreadId and
     * any shared stream or text). A threadId of -2, or none, asks for the list only. The threadId
     * is taken off once handed on, so the chat is not opened twice for one intent.
     */
    void openTalk(Intent intent) {
        if (intent.getLongExtra("threadId", -2) == -2) {
            return;
        }
        Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
        i.putExtras(intent);
        startActivity(i);
        intent.removeExtra("threadId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_threads, container, false);
        sender = AbSetting.getString(getActivity(), "userid");

        threadAdapter = new ThreadListAdapter();
        threadList = (ListView) v.findViewById(R.id.thread_list);
        threadList.setAdapter(threadAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.clearImageLoaderTask(taskMap);
    }

    @Override
    void updateView() {
        if (threadAdapter == null) {
            return;
        }
        threads = dbHelper.queryThreads(sender);
        nonReadCnts.clear();
        for (TalkDatabaseHelper.Thread t : threads) {
            nonReadCnts.add(queryNonReadCnt(t));
        }
        threadAdapter.notifyDataSetChanged();

        if (TalkActivity.talkTitle.isEmpty()) {
            Utils.setActionBarTitle(getActivity(), R.string.ab_tab_thread_title, R.string.talk_sub_title, threads.size());
        }
    }

    /**
     * The received talks newer than the last one this user read in the thread, the same
     * "lastTalkId_<threadId>" mark that ThreadsTalkActivity moves when it sends the read marks.
     */
    int queryNonReadCnt(TalkDatabaseHelper.Thread t) {
        // no read marks are sent in the admin thread
        if (t.id == -1 || t.id == Constant.ADMIN_TALK_THREAD_ID) {
            return 0;
        }
        long lastId = AbSetting.getLong(getActivity(), String.format("lastTalkId_%d", t.id), -1);
        int cnt = 0;
        Cursor c = dbHelper.queryTalksByThreadId(t.id, NON_READ_LIMIT);
        if (c.moveToLast()) {
            do {
                // column 9 is the mode (1 received), column 1 the server id
                if (c.getInt(9) == 1) {
                    if (c.getLong(1) <= lastId) {
                        break;
                    }
                    cnt++;
                }
            } while (c.moveToPrevious());
        }
        c.close();
        return cnt;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.list_item) {
            TalkDatabaseHelper.Thread t = threads.get((Integer) v.getTag());
            Intent i = new Intent(getActivity(), ThreadsTalkActivity.class);
            i.putExtra("threadId", t.id);
            i.putExtra("clientThreadId", t.clientId);
            startActivity(i);
        }
    }

    class ThreadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return threads == null ? 0 : threads.size();
        }

        @Override
        public TalkDatabaseHelper.Thread getItem(int position) {
            return threads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.talk_threads_item, parent, false);
                v.setOnClickListener(ThreadsFragment.this);
            }
            v.setTag(position);

            TalkDatabaseHelper.Thread t = getItem(position);
            ImageView photo = (ImageView) v.findViewById(R.id.photo);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView joinCnt = (TextView) v.findViewById(R.id.join_cnt);
            TextView msg = (TextView) v.findViewById(R.id.msg);
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView nonRead = (TextView) v.findViewById(R.id.talk_nonread);

            // The first other member with a stored photo, else a placeholder kept per thread. The
            // loads are keyed by the view, so a recycled row drops the load of its former thread.
            String key = "" + System.identityHashCode(photo);
            ImageLoaderTask old = taskMap.remove(key);
            if (old != null) {
                old.cancel(true);
            }
            photo.setImageResource(Constant.noProfileImgs[(int) (Math.abs(t.clientId) % Constant.noProfileImgs.length)]);
            if (t.users != null) {
                for (TalkDatabaseHelper.User u : t.users) {
                    String path = TalkActivity.getProfilePhotoPath(getActivity(), u.userid);
                    if (!u.userid.equals(sender) && Utils.existFile(path)) {
                        Utils.addImageLoaderTaskAndExec(taskMap, key, new ImageLoaderTask(path, photo));
                        break;
                    }
                }
            }

            name.setText(t.names == null || t.names.isEmpty() ? getString(R.string.noname) : t.names);
            if (t.isGroup != null && t.isGroup == 1 && t.users != null) {
                joinCnt.setVisibility(View.VISIBLE);
                joinCnt.setText("" + t.users.size());
            } else {
                joinCnt.setVisibility(View.GONE);
            }
            msg.setText(t.last);

            Date d = new Date(t.date);
            if (t.date == 0) {
                date.setText("");
            } else if (Utils.isEqualDay(d, new Date())) {
                date.setText(Utils.formatTime(getActivity(), d));
            } else {
                date.setText(DateFormat.getDateFormat(getActivity()).format(d));
            }

            int cnt = nonReadCnts.get(position);
            nonRead.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
            nonRead.setText("" + cnt);
            return v;
        }
    }
}
