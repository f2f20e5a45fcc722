/*
 * Shows the talk friend list built from the phone's contacts and keeps it in step with the server.
 * refresh() does a full import and onResume a timed incremental one: both copy contact numbers
 * into the local user table through dbHelper, then makeCheckUsersByPhoneReq sends the numbers of
 * section 1 of allUsers in batches of 100, and onSubmit merges each reply and chains the next
 * batch. updateView reloads the sections from the database and flattens them into
 * FriendListAdapter rows, and the search box rebuilds those rows through filter. Rows with no
 * local photo file hold a photo request that is sent once scrolling stops. The preference
 * "friends" is -1 until an import has set the cached friend count.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class FriendFragment extends BaseTalkFragment implements View.OnClickListener {
    /**
     * Sections of users from queryUsersAsFriend; index 1 is the list whose phone numbers are
     * checked with the server, and null entries are allowed and skipped everywhere.
     */
    ArrayList<ArrayList<TalkDatabaseHelper.User>> allUsers;
    /**
     * The sections currently shown; the same instance as allUsers except after
     * TalkUserListAdapter.filter swaps in a narrowed copy.
     */
    ArrayList<ArrayList<TalkDatabaseHelper.User>> listUsers;
    /**
     * Friend count cached by setTitleWithCount, so onResume can set the title and the last section
     * header can show it without querying again.
     */
    int userCount;
    FriendListAdapter friendAdapter;
    ListView userList;
    SearchHelper searchHelper;
    /**
     * Image loader tasks keyed by photo file path, so binding a row again for the same file goes
     * through the map; onDestroy clears it.
     */
    HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
    String sender;
    String pkgName;
    /**
     * Shared by the two Runnables of each RefreshTask: the first opens it and walks it, the second
     * closes it and resets it to null, so the second must run after the first.
     */
    Cursor contactCursor;
    /**
     * Preference key that stores the versionCode that last ran onCreateView, compared against
     * 50933 to force a full refresh.
     */
    static final String RECENT_FRIENDS_UPGRADE = "recentFriendsUpgrade";

    /**
     * Handles replies for two request kinds: a profile photo for one row, or a batch of
     * phone-match results. Any error code hides the progress indicator and drops the reply, which
     * also ends a chain of phone-check batches at that point.
     */
    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        if (res.err != Client.ERR_SUCCESS) {
            hideProgress();
            Log.e("SmartPortal", "UserFragment, submit error:" + res.err);
            return;
        }

        if (req instanceof Client.ReqGetUserPhoto) {
            Client.ReqGetUserPhoto reqPhoto = (Client.ReqGetUserPhoto) req;
            Client.ResGetUserPhoto resPhoto = (Client.ResGetUserPhoto) res;

            // A photo request without a row reference cannot be mapped back to a list row, so the
            // reply is ignored.
            if (reqPhoto.obj == null) {
                return;
            }

            try {
                // File Check
                String filePath = TalkActivity.getProfilePhotoPath(getActivity(), reqPhoto.userid);

                // The request is only made for a row without a photo file, so any bitmap the
                // server sent is written.
                if (resPhoto.bm != null) {
                    if (Utils.writeBmToFile(resPhoto.bm, filePath, 100)) {
                        // A search may have rebuilt the rows since, so the row at that position
                        // must still be this user's.
                        int index = Integer.parseInt(reqPhoto.obj.toString());
                        // obj holds the row position as an Integer from FriendListAdapter.getView;
                        // if it cannot be parsed the catch below swallows it, and nothing is
                        // written to the database in that case.
                        if (index < friendAdapter.getCount() && reqPhoto.userid.equals(((ListData) friendAdapter.getItem(index)).userid))
                            friendAdapter.updatePhoto(index, filePath, resPhoto.profilePhoto);
                        // The server path is stored even when the row check failed, so the next
                        // updateView shows the new photo for that user.
                        dbHelper.updateUserProfilePhotoByUserid(resPhoto.profilePhoto, reqPhoto.userid);
                    }
                }
            } catch (Exception e) {
            }
        } else if (req instanceof Client.ReqCheckUsersByPhone) {
            Client.ReqCheckUsersByPhone reqCheck = (Client.ReqCheckUsersByPhone) req;
            Client.ResCheckUsersByPhone resCheck = (Client.ResCheckUsersByPhone) res;

            // All users of one batch are merged inside a single transaction, so a failure partway
            // leaves none of that batch applied.
            dbHelper.beginTransaction();
            for (TalkDatabaseHelper.User resUser : resCheck.users) {

                TalkDatabaseHelper.User u = dbHelper.queryUserByUserid(resUser.userid);

                //기 사용자이다.
                if (u != null) {
                    //휴대폰번호가 없으면
                    if (u.phone == null) {

                        //해당하는 번호로 사용자를 찾고
                        //회원목록에서 삭제한다.
                        TalkDatabaseHelper.User phoneUser = dbHelper.queryUserByPhone(resUser.phone);
                        if (phoneUser != null) {
                            u.name = phoneUser.name;
                        }
                        dbHelper.deleteUserByPhone(resUser.phone);
                    }

                    //대치
                    u.phone = resUser.phone;
                    // frAddr marks the user as coming from the address book, the same flag the
                    // contact import sets on its rows.
                    u.frAddr = 1;
                    u.installed = resUser.installed;

                    dbHelper.updateUser(u, u.id);

                } else {
                    //찾아서 없습니다
                    // 4로 설정 - 자신의 번호 일경우
                    if (resUser.phone.equals(Constant.phoneNumber)) {
                        // The number matches the device's own number; type 4 marks it apart from
                        // other unknown numbers, which get 3.
                        resUser.type = 4;
                    } else {
                        resUser.type = 3;
                    }

                    // name is cleared before the update, which matches on phone, so the row keeps
                    // the name the contact import stored.
                    resUser.name = null;
                    dbHelper.updateUserByPhone(resUser, resUser.phone);
                }
            }
            dbHelper.setTransactionSuccessful();
            dbHelper.endTransaction();

            // more 0 marks the last batch: the server's 'last' value is stored for the next
            // incremental import and the list is reloaded once, not after each batch.
            if (reqCheck.more == 0) {
                AbSetting.putLong(getActivity(), "lastRefreshFriend", resCheck.last);
                updateView();
                hideProgress();
            }

            if (reqCheck.more == 1) {
                // The next batch starts 100 entries further into section 1 and carries the same
                // 'last' value through the chain.
                makeCheckUsersByPhoneReq(reqCheck.idx + 100, reqCheck.last);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs again each time the view is recreated, so the previous sections are cleared before
        // a new adapter is attached.
        View v = inflater.inflate(R.layout.fragment_talk_user, container, false);
        Log.e("chat", "FriendFragment");
        sender = AbSetting.getString(getActivity(), "userid");
        pkgName = v.getContext().getPackageName();
        if (allUsers != null) {
            allUsers.clear();
        }

        if (listUsers != null) {
            listUsers.clear();
        }

        userList = (ListView) v.findViewById(R.id.talk_user_list);
        friendAdapter = new FriendListAdapter(v.getContext());
        userList.setAdapter(friendAdapter);
        userList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pending requests are sent only once scrolling stops, not for each row bound
                // during a fling. Rows are handled from the first visible position up to and
                // including the last.
                if (scrollState == SCROLL_STATE_IDLE) {
                    try {
                        for (int index = view.getFirstVisiblePosition(); index <= view.getLastVisiblePosition(); index++) {
                            // 첫번째 포지션 시작으로 아이템 업데이트 - 최적화 작업
                            friendAdapter.updateItem(index);
                        }
                        friendAdapter.dataChange();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        EditText edit = (EditText) v.findViewById(R.id.input_search);
        edit.setHint(R.string.search_users);

        ImageButton searchBtn = (ImageButton) v.findViewById(R.id.search_clear_btn);
        searchHelper = new SearchHelper(edit, searchBtn);
        searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable editable) {
                // Each text change rebuilds the flat rows; an empty string restores every user.
                friendAdapter.filter(editable.toString());
            }
        });

        final FragmentActivity activity = getActivity();

        //upgrade check
        if (AbSetting.getInt(getActivity(), RECENT_FRIENDS_UPGRADE) < 50933) {
            AbSetting.putInt(activity, "friends", -1);
        }

        // Both markers are stamped with the running versionCode after the check, so the reset
        // happens on one start only.
        AbSetting.putInt(getActivity(), RECENT_FRIENDS_UPGRADE, Constant.versionCode);
        AbSetting.putInt(getActivity(), "recentThreadUpgrade", Constant.versionCode);

        // -1 means no import has finished yet, so a full contact import runs; otherwise only the
        // title is set from the database count.
        if (AbSetting.getInt(activity, "friends", -1) == -1) {
            refresh();
        } else {
            setTitleWithCount();
        }

        return v;
    }

    /**
     * Builds one comma-joined phone list from section 1 of allUsers, taking up to 100 entries from
     * start. For 250 friends: start 0 and 100 each take 100 entries with more 1, and start 200
     * takes 50 with more 0, which ends the chain in onSubmit.
     */
    void makeCheckUsersByPhoneReq(int start, long last) {
        ArrayList<TalkDatabaseHelper.User> friends = allUsers.get(1);
        Client.ReqCheckUsersByPhone req = new Client.ReqCheckUsersByPhone();
        req.sender = sender;
        if (friends != null) {
            // When start is at or past the list's end, size is zero or negative, the loop does not
            // run and phones is an empty string.
            int size = Math.min(friends.size() - start, 100);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; ++i) {
                TalkDatabaseHelper.User friend = friends.get(i + start);

                if (i > 0) {
                    sb.append(",");
                }
                sb.append(friend.phone);

            }
            req.phones = sb.toString();

            // A list of exactly 100 sends more 0 on the first batch, since there is nothing after
            // it.
            if (friends.size() != 100 && size >= 100) {
                req.more = 1;
            } else {
                req.more = 0;
            }
        } else {
            req.more = 0;
        }
        req.last = last;
        req.idx = start;
        // Sent without a progress indicator; onSubmit hides the one a full refresh may have shown
        // once the last batch arrives.
        startSubmitWithoutProgress(req);
    }

    /**
     * A non-empty talkTitle means another title owns the action bar, so neither the count nor the
     * title is touched. Otherwise the stored count replaces the -1 marker in "friends", which lets
     * later resumes skip the full-refresh path.
     */
    void setTitleWithCount() {
        if (!TalkActivity.talkTitle.isEmpty()) {
            return;
        }

        userCount = dbHelper.queryUserCountByFriends();
        AbSetting.putInt(getActivity(), "friends", userCount);
        Utils.setActionBarTitle(getActivity(), R.string.ab_tab_friend_title, R.string.talk_sub_title, userCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the cached count to avoid a query here; setTitleWithCount refreshes it after an
        // import.
        if (TalkActivity.talkTitle.isEmpty()) {
            Utils.setActionBarTitle(getActivity(), R.string.ab_tab_friend_title, R.string.talk_sub_title, userCount);
        }

        updateView();

        // A full import has not finished yet, so the incremental import is not started on top of
        // it.
        if (AbSetting.getInt(getActivity(), "friends", -1) == -1) {
            searchHelper.recentChanged();
            return;
        }

        // Both values are whole hours since the epoch, so the difference is truncated: a previous
        // refresh 1.5 hours ago can give a difference of 1 or 2 depending on where the hour
        // boundaries fall.
        long now = System.currentTimeMillis() / 1000 / 3600;
        long pre = 0;
        try {
            // pre stays 0 if the preference read throws, which makes the difference large and
            // starts the import.
            pre = AbSetting.getLong(getActivity(), "lastRefreshFriend") / 1000 / 3600;
        } catch (Exception e) {
        }
        // The incremental import runs once now is more than one hour past pre, as in UserFragment.
        // Otherwise only the search recents are refreshed.
        if (now - pre > 1) {
            new RefreshTask(new Runnable() {
                @Override
                public void run() {
                    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                    contactCursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    // The incremental import only inserts numbers not yet in the table; rows
                    // already present keep their names and flags. The first row is handled before
                    // the loop because moveToFirst already positioned on it, and an empty cursor
                    // opens no transaction.
                    if (contactCursor.moveToFirst()) {
                        dbHelper.beginTransaction();

                        // Hyphens are stripped so the same number is stored in one form; "12-34"
                        // and "1234" match the same row.
                        String phone = contactCursor.getString(1).replace("-", "");
                        String name = contactCursor.getString(2);

                        if (!phone.isEmpty()) {
                            TalkDatabaseHelper.User user = dbHelper.queryUserByPhone(phone);
                            if (user == null) {
                                user = new TalkDatabaseHelper.User();
                                // Imported rows get a userid of phone and name joined by "|",
                                // which onSubmit's ReqCheckUsersByPhone branch later merges into
                                // or replaces with the server's data.
                                user.userid = phone + "|" + name;
                                user.phone = phone;
                                user.name = name;
                                user.frAddr = 1;
                                dbHelper.insertUser(user);
                            }
                        }
                        while (contactCursor.moveToNext()) {

                            phone = contactCursor.getString(1).replace("-", "");
                            name = contactCursor.getString(2);
                            if (phone.isEmpty()) {
                                continue;
                            }

                            TalkDatabaseHelper.User u = dbHelper.queryUserByPhone(phone);
                            if (u == null) {
                                TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
                                user.userid = phone + "|" + name;
                                user.phone = phone;
                                user.name = name;
                                user.frAddr = 1;
                                dbHelper.insertUser(user);
                            }

                            try {
                                TimeUnit.MICROSECONDS.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        dbHelper.setTransactionSuccessful();
                        dbHelper.endTransaction();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setTitleWithCount();
                    contactCursor.close();
                    contactCursor = null;
                    updateView();
                    // Passes the stored 'last' value, whereas refresh sends 0, so the server can
                    // limit its reply to changes since the last check.
                    makeCheckUsersByPhoneReq(0, AbSetting.getLong(getActivity(), "lastRefreshFriend"));
                }
            }).execute();
        } else {
            searchHelper.recentChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending image loads and parallel requests are stopped so their replies do not reach a
        // destroyed fragment.
        Utils.clearImageLoaderTask(taskMap);
        stopSubmitParallel();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items already in the menu are removed first so only the friend tab's items remain.
        menu.clear();
        inflater.inflate(R.menu.option_menu_talk_friend, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        // photo views carry the userid as their tag and list rows carry a ViewHolder, which
        // decides how each click is resolved.
        switch (v.getId()) {
            case R.id.photo:
                TalkDatabaseHelper.User photoUser = null;
                String photoUserid = (String) v.getTag();
                // The inner break only leaves the current section, so if a userid appears in more
                // than one section the match from the later section is used.
                for (ArrayList<TalkDatabaseHelper.User> users : allUsers) {
                    if (users == null) {
                        continue;
                    }

                    for (TalkDatabaseHelper.User user : users) {
                        if (user.userid.equals(photoUserid)) {
                            photoUser = user;
                            break;
                        }
                    }
                }
                if (photoUser == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), DetailUserActivity.class);
                intent.putExtra("user", photoUser);
                intent.putExtra("availChangeName", true);

                startActivity(intent);

            break;

            case R.id.list_item:
                ViewHolder holder = (ViewHolder) v.getTag();

                // A row with no site url opens the detail screen where the name can be changed; a
                // row with a url starts a one-to-one talk instead.
                if (holder.url.getText().toString() == null || holder.url.getText().toString().isEmpty()) {
                    TalkDatabaseHelper.User rowUser = null;
                    String rowUserid = holder.userid;
                    for (ArrayList<TalkDatabaseHelper.User> users : allUsers) {
                        if (users == null) {
                            continue;
                        }

                        for (TalkDatabaseHelper.User user : users) {
                            if (user.userid.equals(rowUserid)) {
                                rowUser = user;
                                break;
                            }
                        }
                    }
                    if (rowUser == null) {
                        return;
                    }

                    Intent rowIntent = new Intent(getActivity(), DetailUserActivity.class);
                    rowIntent.putExtra("user", rowUser);
                    rowIntent.putExtra("availChangeName", true);

                    startActivity(rowIntent);
                    return;
                }

                TalkActivity.startOneTalk(getActivity(), dbHelper, sender, holder.userid);

                break;

            default:
                break;

        }
    }

    /**
     * Full import: every friend row is deleted first, then each contact number is updated with the
     * contact's name or inserted, all in one transaction that is opened only when the cursor has
     * rows.
     */
    void refresh() {
        new RefreshTask(new Runnable() {
            @Override
            public void run() {
                dbHelper.deleteUsersAsFriend();

                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                contactCursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (contactCursor.moveToFirst()) {
                    dbHelper.beginTransaction();

                    String phone = contactCursor.getString(1).replace("-", "");
                    String name = contactCursor.getString(2);

                    if (!phone.isEmpty()) {
                        TalkDatabaseHelper.User user = dbHelper.queryUserByPhone(phone);
                        if (user != null) {
                            user.frAddr = 1;
                            user.name = name;
                            dbHelper.updateUser(user, user.id);
                        } else {
                            user = new TalkDatabaseHelper.User();
                            user.userid = phone + "|" + name;
                            user.phone = phone;
                            user.name = name;
                            user.frAddr = 1;
                            dbHelper.insertUser(user);
                        }
                    }
                    while (contactCursor.moveToNext()) {

                        phone = contactCursor.getString(1).replace("-", "");
                        name = contactCursor.getString(2);
                        if (phone.isEmpty()) {
                            continue;
                        }

                        TalkDatabaseHelper.User u = dbHelper.queryUserByPhone(phone);
                        if (u != null) {
                            u.frAddr = 1;
                            u.name = name;
                            dbHelper.updateUser(u, u.id);
                        } else {
                            TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
                            user.userid = phone + "|" + name;
                            user.phone = phone;
                            user.name = name;
                            user.frAddr = 1;
                            dbHelper.insertUser(user);
                        }
                    }
                    dbHelper.setTransactionSuccessful();
                    dbHelper.endTransaction();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setTitleWithCount();
                contactCursor.close();
                contactCursor = null;
                updateView();
                // Starts the phone check from the first entry with last 0, so the server is asked
                // about all numbers, not only recent changes.
                makeCheckUsersByPhoneReq(0, 0);
            }
        }).execute();
    }

    /**
     * Flattens every non-null section into adapter rows with no headers. Display name is
     * customNick when set, else name, with nickname in parentheses: customNick "Max" and nickname
     * "M" give "Max(M)".
     */
    void getFriendListView() {
        for (ArrayList<TalkDatabaseHelper.User> users : listUsers) {
            if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    TalkDatabaseHelper.User user = users.get(i);
                    String path = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
                    String nickname = (user.customNick != null && !user.customNick.isEmpty())
                            ? user.customNick : user.name;
                    Log.e("smart", "===========================================");
                    if (user.nickname != null && !user.nickname.isEmpty()) {
                        nickname += "(" + user.nickname + ")";
                    }
                    // The url stays empty for users without a siteid, which onClick uses to tell
                    // which screen to open.
                    String url = (user.siteid != null && !user.siteid.isEmpty())
                            ? "https://" + user.siteid + ".site.example" : "";
                    Log.e("smart", "url Check\t" + url);
                    friendAdapter.addItem(nickname, url, user.invited, user.phone, user.profileText, user.id,
                            user.userid, path, user.profilePhoto, user.type);
                }
            }
        }
    }

    /**
     * Clearing the old lists before reassigning also empties a filtered list that listUsers may
     * still point to. After this, listUsers and allUsers are the same instance and the rows hold
     * every user.
     */
    @Override
    void updateView() {
        if (allUsers != null && allUsers.size() > 0) {
            allUsers.clear();
        }
        if (listUsers != null && listUsers.size() > 0) {
            listUsers.clear();
        }
        listUsers = allUsers = dbHelper.queryUsersAsFriend();
        friendAdapter.clearAll();
        getFriendListView();
    }

    /**
     * Sectioned adapter: each non-null section adds a header row then its users. With sections of
     * 3 users, null and 2 users, the count is 4 + 3 = 7.
     */
    class TalkUserListAdapter extends BaseAdapter {
        String[] sections;

        public TalkUserListAdapter() {
            // Header titles are indexed by section position, null sections included, so this array
            // needs one entry for each section queryUsersAsFriend returns.
            sections = getActivity().getResources().getStringArray(R.array.talk_user_friend_section);
        }

        @Override
        public int getCount() {
            if (listUsers == null) {
                return 0;
            }

            int size = 0;
            for (ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                if (users != null) {
                    size += users.size() + 1;
                }
            }

            return size;
        }

        @Override
        public TalkDatabaseHelper.User getItem(int org) {
            for (ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                if (users == null) {
                    continue;
                }

                int target = users.size() + 1;
                if (org == 0) { // header
                    return null;
                } else if (org < target) {
                    return users.get(org - 1);
                }
                org -= target;
            }
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int org, View convertView, ViewGroup parent) {
            boolean header = false;
            int section = 0;
            int index = org;

            View v = null;
            // section counts null sections too, so it stays the index into sections even when some
            // sections are skipped.
            for (ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                if (users == null) {
                    ++section;
                    continue;
                }

                int size = users.size() + 1;
                if (org == 0) { // 0이면 col 1 - 해더
                    v = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_section, parent, false);
                    v.setOnClickListener(null);
                    header = true;
                    break;
                } else if (org >= size) { // 나머지 처리를 위해
                    org -= size;
                    ++section;
                    continue;
                } else { // org  < size : 즉 col 2
                    break;
                }
            }

            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.talk_user_list_item, parent, false);
                v.setOnClickListener(FriendFragment.this);
            }

            if (header) {
                TextView t = (TextView) v.findViewById(R.id.section);
                String str = sections[section];
                // Only the last section's header gets the friend count appended through the
                // talk_section_sub_title format.
                if (section == (sections.length - 1)) {
                    str += String.format(getString(R.string.talk_section_sub_title), userCount);
                }
                t.setText(str);
            } else {
                TalkDatabaseHelper.User f = getItem(index);
                v.setTag(f);

                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView url = (TextView) v.findViewById(R.id.url);
                TextView profileText = (TextView) v.findViewById(R.id.profile_text);
                ImageButton btnInv = (ImageButton) v.findViewById(R.id.btn_invite);

                photo.setTag(f.userid);
                photo.setOnClickListener(FriendFragment.this);

                final Client.ReqGetUserPhoto req = new Client.ReqGetUserPhoto();
                // Here obj is the ImageView, not a row position as in FriendListAdapter.
                req.obj = photo;
                req.userid = f.userid;
                String filePath = TalkActivity.getProfilePhotoPath(getActivity(), f.userid);
                req.path = (f.profilePhoto == null) ? "" : f.profilePhoto;

                if (Utils.existFile(filePath)) {
                    Utils.addImageLoaderTaskAndExec(taskMap, filePath, new ImageLoaderTask(filePath, photo));
                } else {
                    req.path = "";
                    // With no local file a placeholder is picked by user id; id 7 with 5
                    // placeholders gives index 2, so each user keeps the same placeholder.
                    photo.setImageResource(Constant.noProfileImgs[(int) (f.id % Constant.noProfileImgs.length)]);
                }

                // Type 0 users never request a photo; the others send a request on each bind.
                if (f.type != 0) {
                    startSubmitParallelWithoutProgress(req);
                }

                btnInv.setVisibility(View.GONE);

                btnInv.setOnClickListener(FriendFragment.this);
                btnInv.setTag(f);
                String nameText = (f.customNick != null && !f.customNick.isEmpty()) ? f.customNick : f.name;
                if (f.nickname != null && !f.nickname.isEmpty()) {
                    nameText += "(" + f.nickname + ")";
                }
                name.setText(nameText);
                url.setText("");
                if (f.invited == 0) {
                    btnInv.setImageResource(R.drawable.button_friend_invite_no);
                }
                btnInv.setVisibility(View.VISIBLE);
                profileText.setText(f.profileText);

            }

            return v;
        }

        @Override
        public boolean isEnabled(int org) {
            for (ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                if (users == null) {
                    continue;
                }

                int size = users.size() + 1;
                if (org == 0) {
                    return false;
                } else if (org < size) {
                    return true;
                }
                org -= size;
            }
            return false;
        }

        /**
         * Keeps a null slot for every section with no match so positions stay aligned with the
         * sections array; such sections lose their header. Matching is a case-sensitive substring
         * test on the display name, phone and siteid.
         */
        void filter(String query) {
            if (query == null || query.isEmpty()) {
                listUsers = allUsers;
                notifyDataSetChanged();
                return;
            }

            ArrayList<ArrayList<TalkDatabaseHelper.User>> list = new ArrayList<ArrayList<TalkDatabaseHelper.User>>();
            for (ArrayList<TalkDatabaseHelper.User> users : allUsers) {
                if (users == null) {
                    list.add(null);
                    continue;
                }

                ArrayList<TalkDatabaseHelper.User> queryUsers = new ArrayList<TalkDatabaseHelper.User>();
                for (TalkDatabaseHelper.User user : users) {
                    String userName = (user.customNick != null && !user.customNick.isEmpty()) ? user.customNick : user.name;
                    if (userName.indexOf(query) >= 0
                            || (user.phone != null && user.phone.indexOf(query) >= 0)
                            || (user.siteid != null && user.siteid.indexOf(query) >= 0)) {
                        queryUsers.add(user);
                    }
                }
                if (queryUsers.size() == 0) {
                    list.add(null);
                } else {
                    list.add(queryUsers);
                }
            }
            listUsers = list;

            notifyDataSetChanged();
        }

    }

    /**
     * Flat adapter the fragment attaches to the list: one ListData per user, with no section
     * headers.
     */
    class FriendListAdapter extends BaseAdapter {
        private Context mContext = null;
        private ArrayList<ListData> mListData = new ArrayList<ListData>();

        public FriendListAdapter(Context mContext) {
            super();
            this.mContext = mContext;
        }

        public void addItem(String name, String url, int invite, String phone, String profileText,
                            long id, String userid, String path, String serverPath, int type) {
            ListData addInfo = new ListData();
            addInfo.name = name;
            addInfo.url = url;
            addInfo.phone = phone;
            addInfo.invited = invite;
            addInfo.profileText = profileText;
            addInfo.id = id;
            addInfo.userid = userid;
            addInfo.photoPath = path;
            addInfo.profilePhoto = serverPath;
            addInfo.type = type;
            Log.e("http", "-------------------");
            Log.e("http", "name\t::\t" + name);
            Log.e("http", "phone\t::\t" + phone);
            Log.e("http", "-------------------");
            mListData.add(addInfo);
        }

        public void remove(int position) {
            mListData.remove(position);
            dataChange();
        }

        public void clearAll() {
            mListData.clear();
            dataChange();
        }

        public void sort() {
            Collections.sort(mListData, ListData.ALPHA_COMPARATOR);
            dataChange();
        }

        public void dataChange() {
            // Notifies through the fragment's friendAdapter field, which is the current instance
            // of this adapter.
            friendAdapter.notifyDataSetChanged();
        }

        /**
         * Sends the row's pending requests; for type 0 rows only the info request is sent. An
         * index past the end throws, and the scroll listener's catch stops the loop there.
         */
        public void updateItem(int index) {
            if (mListData.get(index).req != null) {
                if (mListData.get(index).type != 0) {
                    startSubmitParallelWithoutProgress(mListData.get(index).req);
                }
            }
            if (mListData.get(index).reqInfo != null) {
                startSubmitParallelWithoutProgress(mListData.get(index).reqInfo);
            }

        }

        /**
         * index is the position stored in the request's obj; onSubmit checks that the row there
         * is still the request's user.
         */
        public void updatePhoto(int index, String path, String serverPath) {
            mListData.get(index).photoPath = path;
            mListData.get(index).profilePhoto = serverPath;
            dataChange();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;

                if (convertView == null) {
                    holder = new ViewHolder();

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    Log.e("FriendFragment", "getView");
                    convertView = inflater.inflate(R.layout.talk_user_list_item, null);

                    holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.url = (TextView) convertView.findViewById(R.id.url);
                    holder.profileText = (TextView) convertView.findViewById(R.id.profile_text);
                    holder.invite = (ImageButton) convertView.findViewById(R.id.btn_invite);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // holder.userid is what onClick uses to find the user, so it is set on each bind,
                // including for recycled views.
                ListData mData = mListData.get(position);
                holder.userid = mData.userid;
                holder.photo.setTag(mData.userid);
                holder.photo.setOnClickListener(FriendFragment.this);

                convertView.setOnClickListener(FriendFragment.this);

                try {
                    // 파일 체크
                    if (Utils.existFile(mData.photoPath)) {
                        Utils.addImageLoaderTaskAndExec(taskMap, mData.photoPath,
                                new ImageLoaderTask(mData.photoPath, holder.photo));
                    } else {
                        // Same placeholder choice as in TalkUserListAdapter: the user id modulo
                        // the number of placeholders.
                        holder.photo.setImageResource(Constant.noProfileImgs[(int) (mData.id % Constant.noProfileImgs.length)]);
                    }
                } catch (Exception e) {
                    holder.photo.setImageResource(Constant.noProfileImgs[(int) (mData.id % Constant.noProfileImgs.length)]);
                }

                holder.name.setText(mData.name);
                holder.url.setText(mData.url);
                holder.profileText.setText(mData.profileText);
                holder.invite.setVisibility(View.GONE);
                holder.invite.setOnClickListener(FriendFragment.this);
                // The invite button carries the phone number as its tag, unlike
                // TalkUserListAdapter, which tags it with the User.
                holder.invite.setTag(mData.phone);

                // The photo request is only stored here, not sent; updateItem sends it once
                // scrolling stops, and obj carries this position back to onSubmit.
                if (!Utils.existFile(mData.photoPath)) {
                    mData.req = new Client.ReqGetUserPhoto();
                    mData.req.obj = position;
                    mData.req.userid = mData.userid;
                    mData.req.path = "";
                }
                // Only the 'not invited' image is set here, so a recycled view keeps whatever
                // image the button had otherwise.
                if (mData.invited == 0) {
                    holder.invite.setImageResource(R.drawable.button_friend_invite_no);
                }

                holder.invite.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Utils.Logging("getview : " + e.toString());
            }
            return convertView;
        }

        /**
         * Rebuilds the rows from scratch on each call, so photo requests stored on earlier rows
         * are dropped. An empty query also points listUsers back at allUsers.
         */
        void filter(String query) {
            if (query == null || query.isEmpty()) {
                listUsers = allUsers;
                mListData.clear();

                for(ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                    if(users != null) {
                        for (int i = 0; i < users.size(); i++) {
                            TalkDatabaseHelper.User user = users.get(i);
                            String path = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
                            String nickname = (user.customNick != null && !user.customNick.isEmpty())
                                    ? user.customNick : user.name;
                            if (user.nickname != null && !user.nickname.isEmpty()) {
                                nickname += "(" + user.nickname + ")";
                            }
                            String url = "";
                            if (user.siteid != null && !user.siteid.isEmpty()) {
                                url = "https://" + user.siteid + ".site.example";
                            }

                            ListData currentData = new ListData();
                            currentData.name = nickname;
                            currentData.url = url;
                            currentData.profileText = user.profileText;
                            currentData.invited = user.invited;
                            currentData.phone = user.phone;
                            currentData.id = user.id;
                            currentData.userid = user.userid;
                            currentData.photoPath = path;
                            currentData.profilePhoto = user.profilePhoto;
                            currentData.type = user.type;

                            mListData.add(currentData);
                        }
                    }
                }
                dataChange();
                return;
            }

            // Non-empty queries test against listUsers, which is allUsers unless
            // TalkUserListAdapter.filter narrowed it; this method does not change it.
            mListData.clear(); // 초기화

            for(ArrayList<TalkDatabaseHelper.User> users : listUsers) {
                if(users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        TalkDatabaseHelper.User user = users.get(i);
                        String userName = (user.customNick != null && !user.customNick.isEmpty())
                                ? user.customNick : user.name;

                        // Same case-sensitive substring test as the section filter: display name,
                        // phone or siteid.
                        if (userName.indexOf(query) >= 0
                                || (user.phone != null && user.phone.indexOf(query) >= 0)
                                || (user.siteid != null && user.siteid.indexOf(query) >= 0)) {

                            String path = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
                            String nickname = (user.customNick != null && !user.customNick.isEmpty())
                                    ? user.customNick : user.name;
                            if(user.nickname != null && !user.nickname.isEmpty()) {
                                nickname += "(" + user.nickname + ")";
                            }
                            String url = "";
                            if (user.siteid != null && !user.siteid.isEmpty()) {
                                url = "https://" + user.siteid + ".site.example";
                            }

                            ListData currentData = new ListData();
                            currentData.name = nickname;
                            currentData.url = url;
                            currentData.profileText = user.profileText;
                            currentData.invited = user.invited;
                            currentData.phone = user.phone;
                            currentData.id = user.id;
                            currentData.userid = user.userid;

                            currentData.photoPath = path;
                            currentData.profilePhoto = user.profilePhoto;
                            currentData.type = user.type;

                            mListData.add(currentData);
                        }
                    }
                }
            }
            dataChange();
        }
    }

    /**
     * One flat row; req and reqInfo hold requests that wait for updateItem until scrolling stops.
     */
    public static class ListData {
        public Drawable photo;
        public String name;
        public String url;
        public int invited;
        public String phone;
        public String profileText;
        public long id;
        public String photoPath;
        public String userid;
        public String profilePhoto;

        public int type;

        Client.ReqGetUserPhoto req = null;
        Client.ReqGetUserInfo reqInfo = null;

        /**
         * Orders rows by display name with the default locale's Collator; sort() uses it, and the
         * Collator instance is shared by every comparison.
         */
        public static final Comparator<ListData> ALPHA_COMPARATOR = new Comparator<ListData>() {
            private final Collator sCollator = Collator.getInstance();

            @Override
            public int compare(ListData first, ListData second) {
                return sCollator.compare(first.name, second.name);
            }
        };
    }

    /**
     * Caches a row's views; userid ties the row back to its user for onClick.
     */
    private class ViewHolder {
        public ImageView photo;
        public TextView name;
        public TextView url;
        public TextView profileText;
        public ImageButton invite;
        public String userid;
    }
}
