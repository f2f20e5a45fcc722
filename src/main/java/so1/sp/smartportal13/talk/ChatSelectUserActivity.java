/*
 * Lets the user pick chat partners from all stored users, shown in sections and narrowed by a
 * search box, then opens or updates a chat with them. onCreate loads the sectioned lists from
 * TalkDatabaseHelper, drops anyone already in the thread named by the "threadId" extra, and gives
 * the lists to the adapter. The adapter flattens the sections into one row sequence with a header
 * before each non-empty section; allUsers is the source and listUsers is what is shown. Clicking a
 * row toggles its checkbox and updates selectedUserids, and the OK button either returns the picks
 * to the caller or starts TalkActivity with "users", "threadId" and "clientThreadId" extras.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class ChatSelectUserActivity extends Activity implements View.OnClickListener {


    ListView userList;
    TalkUserListAdapter userAdapter;
    SearchHelper searchHelper;

    /**
     * Members of the thread given by the intent, or null when no thread was given; their count
     * counts toward the selection cap.
     */
    ArrayList<TalkDatabaseHelper.User> threadUsers;
    TalkDatabaseHelper.Thread curThread;
    long threadId;
    TextView strId;
    TalkDatabaseHelper dbHelper;
    /**
     * Image loader tasks keyed by profile photo path, handed to Utils.addImageLoaderTaskAndExec
     * for each row's photo.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

    /**
     * Row layout example: sections [A with 2 users, empty, B with 1 user] give row 0 header A,
     * rows 1-2 A's users, row 3 header B, row 4 B's user, 5 rows in total.
     */
    class TalkUserListAdapter extends BaseAdapter {
        String[] sections;
        public TalkUserListAdapter() {
            sections = getResources().getStringArray(R.array.talk_user_chat_sel_user_section);
        }

        @Override
        public int getCount() {
            return getCount(listUsers);
        }

        /**
         * Each non-empty section adds its size plus one for its header; null and empty sections
         * add nothing, so they get no header row.
         */
        int getCount(ArrayList<ArrayList<TalkDatabaseHelper.User>> users) {
            if (users == null)
                return 0;
            int count = 0;
            for (ArrayList<TalkDatabaseHelper.User> sectionUsers : users) {
                if (sectionUsers==null)
                    continue;

                int s = sectionUsers.size();
                if (s>0)
                    count += s+1;   // 1:  header
            }
            return count;
        }

        @Override
        public TalkDatabaseHelper.User getItem(int position) {

            // Walks the sections, subtracting size+1 each time. Header rows and positions past the
            // end give null. With the example above, position 3 skips A (3 rows) and becomes 0 in
            // B, which is B's header.
            for (ArrayList<TalkDatabaseHelper.User> sectionUsers : listUsers) {
                if (sectionUsers==null || sectionUsers.size()==0)
                    continue;

                int s = sectionUsers.size()+1;
                if (position == 0)  // 그룹 헤더
                    return null;

                if (position<s) {
                    return sectionUsers.get(position-1);
                }
                position -= s;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the user for a row is reached through getItem or the view
            // tag.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The same walk as getItem decides between header and user row. sectionIdx also counts
            // null and empty sections, so it stays the section's index in listUsers and in the
            // sections string array.
            boolean section = false;
            int sectionIdx = 0;
            int itemPosition = position;
            // 항상 새 뷰를 생성한다.
            convertView = null;

            mainloop:
            for (ArrayList<TalkDatabaseHelper.User> sectionUsers : listUsers) {
                if (sectionUsers==null || sectionUsers.size()==0) {
                    sectionIdx++;
                    continue;
                }

                int s = sectionUsers.size()+1;   // 1: header
                if (position == 0) {  // 그룹 헤더
                    section = true;
                    convertView = getLayoutInflater().inflate(R.layout.talk_user_list_section, parent, false);
                    convertView.setOnClickListener(null);
                    break mainloop;
                }

                if (position<s) {
                    section = false;
                    convertView = getLayoutInflater().inflate(R.layout.talk_user_list_item, parent, false);
                    convertView.setOnClickListener(ChatSelectUserActivity.this);
                    break mainloop;
                }
                position -= s;
                sectionIdx++;
            }
            // A position past every section still gets a user row layout.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.talk_user_list_item, parent, false);
                convertView.setOnClickListener(ChatSelectUserActivity.this);
            }
            if (section) {
                TextView title = (TextView)convertView.findViewById(R.id.section);
                title.setText(sections[sectionIdx]);
            } else {
                // itemPosition is used because position was reduced during the walk.
                TalkDatabaseHelper.User user = getItem(itemPosition);
                convertView.setTag(user);
                ImageView photo = (ImageView)convertView.findViewById(R.id.photo);
                TextView nick = (TextView)convertView.findViewById(R.id.name);
                TextView url = (TextView)convertView.findViewById(R.id.url);

                CheckBox chk = (CheckBox)convertView.findViewById(R.id.chk);
                // onClick reads this tag to add or remove the userid in selectedUserids.
                chk.setTag(user.userid);
                chk.setVisibility(View.VISIBLE);
                // Rows are rebuilt on each call and filtering shifts positions, so the checked
                // state comes from selectedUserids and not from the view.
                chk.setChecked(selectedUserids.contains(user.userid));
                String profilePath = TalkActivity.getProfilePhotoPath(ChatSelectUserActivity.this, user.userid);
                if (Utils.existFile(profilePath)) {
                    Utils.addImageLoaderTaskAndExec(taskMap, profilePath, new ImageLoaderTask(profilePath, photo));
                } else {
                    // The placeholder is picked by user.id modulo the array length, e.g. id 7 with
                    // 3 images gives index 1.
                    photo.setImageResource(Constant.noProfileImgs[(int) (user.id % Constant.noProfileImgs.length)]);
                }

                String nickName;
                // The shown name is customNick when set, else name, then nickname in parentheses,
                // e.g. name "Kim" and nickname "K" give "Kim(K)".
                if (user.customNick==null||user.customNick.isEmpty()) {
                    nickName = user.name;
                } else {
                    nickName = user.customNick;
                }
                if (!user.nickname.isEmpty())
                    nickName += "(" + user.nickname + ")";

                nick.setText(nickName);
                url.setText("https://" + user.siteid + ".so.vc");
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows and positions past the end are disabled, so only user rows take clicks.
            for (ArrayList<TalkDatabaseHelper.User> sectionUsers : listUsers) {
                if (sectionUsers==null || sectionUsers.size()==0)
                    continue;

                int s = sectionUsers.size()+1;
                if (position == 0)  // 그룹 헤더
                    return false;

                if (position<s)
                    return true;

                position -= s;
            }
            return false;
        }

        /**
         * Empty or null text restores allUsers. Otherwise it builds a list with the same number of
         * sections, with null where nothing matches, so section indexes still line up with the
         * sections array and unmatched sections lose their header. A user matches when the text is
         * a case-sensitive substring of the shown name, the phone or the siteid.
         */
        void filter(String text) {
            if (text==null||text.isEmpty()) {
                listUsers = allUsers;
            } else {
                ArrayList<ArrayList<TalkDatabaseHelper.User>> users = new ArrayList<ArrayList<TalkDatabaseHelper.User>>();
                for (ArrayList<TalkDatabaseHelper.User> sectionUsers : allUsers) {
                    if (sectionUsers == null) {
                        users.add(null);
                        continue;
                    }

                    ArrayList<TalkDatabaseHelper.User> matches = new ArrayList<TalkDatabaseHelper.User>();
                    for (TalkDatabaseHelper.User user : sectionUsers) {
                        String name;
                        if (user.customNick==null||user.customNick.isEmpty()) {
                            name = user.name;
                        } else {
                            name = user.customNick;
                        }
                        if (name.indexOf(text) < 0 &&
                                (user.phone == null || user.phone.indexOf(text) < 0) &&
                                user.siteid.indexOf(text) < 0) {
                            continue;
                        }
                        matches.add(user);
                    }
                    if (matches.size() == 0) {
                        users.add(null);
                        continue;
                    }
                    users.add(matches);
                }
                listUsers = users;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * onCreate removes thread members from these lists in place; listUsers is either this same
     * object or a filtered copy.
     */
    ArrayList<ArrayList<TalkDatabaseHelper.User>> allUsers; // all users
    ArrayList<ArrayList<TalkDatabaseHelper.User>> listUsers;    // filtered users
    /**
     * Userids ticked in the list, in click order. When no thread was given, the OK handler appends
     * the user's own userid.
     */
    ArrayList<String> selectedUserids;
    /**
     * The cap covers the picks plus the members already in the thread.
     */
    public static final int MAX_SELECT_USERS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_chat_select_user);

        strId = (TextView)findViewById(R.id.str_id);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        strId.setText(Utils.getColoredTitle(this, R.string.chat_select_title, R.color.color_6,
                R.string.talk_sub_title, R.color.talk_cnt_color, 0));

        userList = (ListView)findViewById(R.id.talk_user_list);
        userAdapter = new TalkUserListAdapter();
        userList.setAdapter(userAdapter);

        EditText searchInput = (EditText)findViewById(R.id.input_search);
        searchInput.setHint(R.string.search_users);
        searchHelper = new SearchHelper(searchInput, (ImageButton) findViewById(R.id.search_clear_btn));
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable editable) {      // 사용자를 검색한다.
                userAdapter.filter(editable.toString());
            }
        });

        selectedUserids = new ArrayList<String>();

        dbHelper = TalkDatabaseHelper.getInstance(this);
        allUsers = dbHelper.queryAllUsers();

        // -1 means no thread was passed, so nobody is excluded and OK starts a new chat.
        threadId = getIntent().getLongExtra("threadId", -1);
        if (threadId != -1) {
            threadUsers = dbHelper.queryUsersByThreadId(threadId, -1);
            curThread = dbHelper.queryThreadById(threadId);

            // 이미 대화방에 있는 사용자는 목록에서 제외한다.
            for(TalkDatabaseHelper.User user: threadUsers) {
                for (ArrayList<TalkDatabaseHelper.User> sectionUsers : allUsers) {
                    if (sectionUsers == null)
                        continue;
                    // The index steps back after a removal so the element that shifts into slot i
                    // is checked too.
                    for (int i = 0; i < sectionUsers.size(); i++) {
                        TalkDatabaseHelper.User listed = sectionUsers.get(i);
                        if (user.userid.equals(listed.userid)) {
                            sectionUsers.remove(listed);
                            i--;
                        }
                    }
                }
            }
        }

        listUsers = allUsers;
        userAdapter.notifyDataSetChanged();
        // Canceled is the default result unless the OK button sets another.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_ok) {
            Intent i = new Intent(this, TalkActivity.class);
            i.putExtras(getIntent());
            long clientThreadId = -1;
            if (threadId != -1) {
                // With a thread: a group thread gets the picks back as RESULT_FIRST_USER to invite
                // into it. A one-to-one thread instead starts TalkActivity with threadId -1 and
                // the old partners added to the picks.
                ArrayList<TalkDatabaseHelper.User> selectedThreadUsers = dbHelper.queryUsersByUserids(selectedUserids);
                if (curThread.isGroup == 1) {   //기존 방에 초대한다.
                    i.putExtra("users", selectedThreadUsers);
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                    return;
                } else {
                    // 1:1 방에 초대한 경우 기존 대화 상대를 추가하고 threadId 는 -1 로 넘긴다.
                    threadId = -1;
                    selectedThreadUsers.addAll(threadUsers);
                    i.putExtra("users", selectedThreadUsers);
                }
            } else {
                String userid = AbSetting.getString(this, "userid");
                // With exactly one pick, the stored one-to-one thread ids are looked up so
                // TalkActivity can reuse that chat. This happens before the own userid is
                // appended, so only the partner's id is used.
                if (selectedUserids.size() == 1) {  // 1:1 방 검색
                    threadId = dbHelper.queryThreadIdByUserid(selectedUserids.get(0));
                    clientThreadId = dbHelper.queryClientThreadIdByUserid(selectedUserids.get(0));
                }
                selectedUserids.add(userid);
                ArrayList<TalkDatabaseHelper.User> selectedUsers = dbHelper.queryUsersByUserids(selectedUserids);
                i.putExtra("users", selectedUsers);
            }
            i.putExtra("threadId", threadId);
            i.putExtra("clientThreadId", clientThreadId);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

        } else if (viewId == R.id.list_item) {
            CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
            if (chk.isChecked()) {
                chk.setChecked(false);
                // The checkbox tag is the userid set in getView. Once nothing is left selected, OK
                // is disabled.
                selectedUserids.remove(chk.getTag());
                if (selectedUserids.size()==0) {
                    findViewById(R.id.btn_ok).setEnabled(false);
                }
            } else {
                int curThreadUserCount = 0;
                if (threadUsers!=null)
                    curThreadUserCount = threadUsers.size();
                // Example: with 3 thread members, 97 picks reach 100, and the next tick shows the
                // limit popup instead of checking.
                if (selectedUserids.size()+curThreadUserCount == MAX_SELECT_USERS) {
                    Utils.showPopupMsgWithAction(this, -1,
                            R.string.chat_select_title, R.string.chat_sel_limit,
                            R.color.color_1, null).show();
                } else {
                    chk.setChecked(true);
                    selectedUserids.add((String)chk.getTag());
                }
                // OK is enabled after any tick attempt, including one refused by the limit.
                findViewById(R.id.btn_ok).setEnabled(true);
            }
            // The title is redrawn with the new selection count.
            strId.setText(Utils.getColoredTitle(ChatSelectUserActivity.this,
                    R.string.chat_select_title, R.color.color_6,
                    R.string.talk_sub_title, R.color.talk_cnt_color, selectedUserids.size()));
        }
    }
}
