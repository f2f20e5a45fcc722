/*
 * Lets the user pick one chat thread as the target for what the host activity was started with.
 * onCreateView loads the threads for the stored user id into a list. A row tap records that row's
 * position in selectIdx, moves the radio mark and enables the OK menu item. OK opens TalkActivity
 * with the host intent's extras plus the chosen thread's ids, then closes the host. Profile photos
 * load through ImageLoaderTask jobs kept in taskMap, which is cleared when the fragment is
 * destroyed.
 */
package so1.sp.smartportal13.share;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;

public class ShareSelectThreadFragment extends Fragment implements View.OnClickListener {
    TalkDatabaseHelper dbHelper;
    ThreadListAdapter threadAdapter;
    ListView threadList;
    /**
     * User id from the "userid" setting, used to query threads and to skip the user's own entry
     * when choosing a photo.
     */
    String sender;
    ArrayList<TalkDatabaseHelper.Thread> threads;
    /**
     * Keyed by photo file path; cleared in onDestroy.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    /**
     * Position in threads of the chosen row, or -1 while nothing is chosen.
     */
    int selectIdx = -1;
    /**
     * Set in onCreateOptionsMenu and enabled from onClick.
     */
    MenuItem okMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.clearImageLoaderTask(taskMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_threads, container, false);

        sender   = AbSetting.getString(getActivity(), "userid");
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        // Loaded once per view creation; nothing here refreshes the list afterwards.
        threads  = dbHelper.queryThreadsWithoutAdmin(sender);

        threadAdapter = new ThreadListAdapter();

        threadList = (ListView)ret.findViewById(R.id.thread_list);
        threadList.setAdapter(threadAdapter);
        // A transparent selector leaves the radio button as the only sign of the choice.
        threadList.setSelector(android.R.color.transparent);

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setActionBarTitle(getActivity(), R.string.chat_select_title, Color.WHITE, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("SmartPortal", "ShareSelectThreadFragment, onCreateOptionsMenu");

        // Clearing first leaves only this fragment's share menu in place.
        menu.clear();
        inflater.inflate(R.menu.option_menu_share, menu);

        okMenuItem = menu.findItem(R.id.ok);

        // The menu can be rebuilt after a choice has been made, so its enabled state is taken from
        // selectIdx.
        if (selectIdx != -1) {
            okMenuItem.setEnabled(true);
        } else {
            okMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.ok) {
            Intent i = new Intent(getActivity(), TalkActivity.class);
            // Copying the host intent's extras passes whatever the host activity was started with
            // on to TalkActivity.
            i.putExtras(getActivity().getIntent());

            // OK is enabled only after a row tap, so selectIdx is a valid position here.
            TalkDatabaseHelper.Thread t = threads.get(selectIdx);
            i.putExtra("clientThreadId", t.clientId);
            i.putExtra("threadId", t.id);
            // With CLEAR_TOP, an existing TalkActivity in the task is reused and the activities
            // above it are removed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.list_item) {
            if (selectIdx != -1) {
                // The list's children are the visible rows, so the position is counted from the
                // first visible one. A row scrolled off screen has no view. getView restores its
                // radio state from selectIdx when it reappears.
                View prev = threadList.getChildAt(selectIdx - threadList.getFirstVisiblePosition());
                if (prev != null) {
                    prev.findViewById(R.id.btn_rdo).setSelected(false);
                }
            }

            v.findViewById(R.id.btn_rdo).setSelected(true);

            // The tag is the position that getView set when it last bound this row.
            selectIdx = (Integer)v.getTag();
            okMenuItem.setEnabled(true);
        }
    }

    class ThreadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // threads is null until onCreateView runs, which gives an empty list.
            return threads == null ? 0 : threads.size();
        }

        @Override
        public TalkDatabaseHelper.Thread getItem(int position) {
            return threads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // This list does not use ids, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;

            if (convertView == null) {

                itemView = getActivity().getLayoutInflater().inflate(R.layout.thread_list_item, parent, false);
                // The listener is attached only when a row is inflated; recycled rows keep it.
                itemView.setOnClickListener(ShareSelectThreadFragment.this);
            } else {
                itemView = convertView;
            }

            TalkDatabaseHelper.Thread thread = getItem(position);

            // Set on every bind because recycled views move between positions.
            itemView.setTag(position);

            ImageView photo = (ImageView)itemView.findViewById(R.id.photo);
            TextView name   = (TextView)itemView.findViewById(R.id.name);
            TextView msg    = (TextView)itemView.findViewById(R.id.msg);
            TextView cnt    = (TextView)itemView.findViewById(R.id.join_cnt);
            RadioButton btn = (RadioButton)itemView.findViewById(R.id.btn_rdo);


            boolean isSetProfile = false;
            // Uses the first other member with a saved photo file. A member without one sets a
            // placeholder chosen by thread id, so a thread keeps the same placeholder. For
            // example, id 7 with 4 images gives index 3. A thread not yet on the server has id -1,
            // which gives index 1.
            for (int i = 0; i < thread.users.size() && !isSetProfile; i++) {
                TalkDatabaseHelper.User user = thread.users.get(i);
                if (!user.userid.equals(sender)) {
                    photo.setTag(user.userid);
                    String filePath = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);

                    if (Utils.existFile(filePath)) {
                        Utils.addImageLoaderTaskAndExec(taskMap, filePath, new ImageLoaderTask(filePath, photo));
                        isSetProfile = true;
                    } else {
                        photo.setImageResource(Constant.noProfileImgs[(int)(Math.abs(thread.id) % Constant.noProfileImgs.length)]);
                    }
                }
            }

            cnt.setVisibility(View.GONE);
            // The member count shows only for group threads; it is hidden first because the view
            // may be recycled from a group row.
            if (thread.isGroup == 1) {
                cnt.setVisibility(View.VISIBLE);
                cnt.setText(""+thread.users.size());
            }

            name.setText(thread.names);
            msg.setText(thread.last);

            // This list never shows the adding-info area.
            itemView.findViewById(R.id.adding_info).setVisibility(View.GONE);

            btn.setVisibility(View.VISIBLE);
            // The radio state is reset on every bind, so a recycled view does not carry another
            // row's mark.
            if (position == selectIdx) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }

            return itemView;
        }
    }
}
