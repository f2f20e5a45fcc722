/*
 * Lets the user pick one or more local contacts and opens TalkActivity with them, carrying over
 * the extras of the intent that started this screen. onCreateView loads grouped users from
 * TalkDatabaseHelper, and the adapter flattens each non-empty group into a section header row
 * followed by its users. Search text replaces the shown groups with filtered copies while allUsers
 * keeps the full set. selectedUserids is shared by the row click handler, the adapter's checkbox
 * state, the OK menu item's enabled state and the action bar count.
 */
package so1.sp.smartportal13.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import so1.sp.smartportal13.SearchHelper.OnAfterTextChangedListener;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.ChatSelectUserActivity;
import so1.sp.smartportal13.talk.TalkActivity;
import so1.sp.smartportal13.talk.TalkDatabaseHelper;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class ShareSelectUserFragment extends Fragment implements
		OnClickListener
{
	ListView userList;
	TalkUserListAdapter userAdapter;
	/**
	 * Groups the adapter currently shows; it is the same object as allUsers until a non-empty
	 * filter replaces it.
	 */
	ArrayList<ArrayList<User>> listUsers;
	ArrayList<ArrayList<User>> allUsers;

	TalkDatabaseHelper dbHelper;
	/**
	 * Userids in the order they were checked; removal goes through the checkbox tag set in
	 * getView.
	 */
	ArrayList<String> selectedUserids = new ArrayList<String>();
	/**
	 * Assigned in onCreateOptionsMenu and toggled by onClick as the selection empties or fills.
	 */
	MenuItem okMenuItem;
	/**
	 * Image loader tasks keyed by photo path, cancelled together in onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	SearchHelper searchHelper;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		dbHelper = TalkDatabaseHelper.getInstance(getActivity());

		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_talk_user, container,
				false);

		if (allUsers != null)
			allUsers.clear();
		if (listUsers != null)
			listUsers.clear();

		userList = (ListView) v.findViewById(R.id.talk_user_list);
		userAdapter = new TalkUserListAdapter();
		userList.setAdapter(userAdapter);

		EditText inputSearch = (EditText) v.findViewById(R.id.input_search);
		inputSearch.setHint(R.string.search_users);
		ImageButton clearBtn = (ImageButton) v
				.findViewById(R.id.search_clear_btn);
		searchHelper = new SearchHelper(inputSearch, clearBtn);
		// Every text change refilters the adapter, so the list follows the search box as the user
		// types.
		searchHelper.setOnAfterTextChangedListener(new OnAfterTextChangedListener()
		{
			public void onAfterTextChanged(Editable s)
			{
				userAdapter.filter(s.toString());
			}
		});

		// Both fields share one object, so an empty filter restores the full list just by
		// reassigning listUsers.
		listUsers = allUsers = dbHelper.queryAllUsers();
		userAdapter.notifyDataSetChanged();

		return v;
	}

	public void onResume()
	{
		super.onResume();
		Utils.setActionBarTitle(getActivity(), R.string.chat_select_title,
				R.string.talk_sub_title, selectedUserids.size());
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.option_menu_share, menu);

		okMenuItem = menu.findItem(R.id.ok);
		// Recreating the menu re-derives the OK state from the current selection instead of
		// defaulting it.
		if (selectedUserids.size() > 0)
			okMenuItem.setEnabled(true);
		else
			okMenuItem.setEnabled(false);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.ok:
			Intent in = new Intent(getActivity(), TalkActivity.class);
			// Copies the extras of the intent that opened this screen into the TalkActivity
			// intent.
			in.putExtras(getActivity().getIntent());
			String userid = AbSetting.getString(getActivity(), "userid");

			// -1 is kept for group selections; only a single pick reuses that user's existing
			// thread ids.
			long threadId = -1;
			long clientThreadId = -1;
			if (selectedUserids.size() == 1)
			{
				threadId = dbHelper.queryThreadIdByUserid(
						selectedUserids.get(0));
				clientThreadId = dbHelper.queryClientThreadIdByUserid(
						selectedUserids.get(0));
			}

			// The own userid is appended after the single-user check, so that check counts only
			// picked users; the list is not restored because the activity finishes right after.
			selectedUserids.add(userid);
			in.putExtra("users",
					dbHelper.queryUsersByUserids(selectedUserids));
			in.putExtra("threadId", threadId);
			in.putExtra("clientThreadId", clientThreadId);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			getActivity().finish();
			return true;

		default:
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.list_item:
			CheckBox chk = (CheckBox) v.findViewById(R.id.chk);
			if (chk.isChecked())
			{
				chk.setChecked(false);
				// The tag is typed Object, so this is remove(Object), which drops the first equal
				// userid string.
				selectedUserids.remove(chk.getTag());

				if (selectedUserids.size() == 0)
					okMenuItem.setEnabled(false);
			}
			else
			{
				// At MAX_SELECT_USERS selections nothing is added. The OK item stays enabled
				// because the list is still non-empty.
				if (selectedUserids.size() == ChatSelectUserActivity.MAX_SELECT_USERS)
					Utils.showPopupMsgWithAction(getActivity(), -1,
							R.string.chat_select_title, R.string.chat_sel_limit,
							R.color.color_1, null).show();
				else
				{
					chk.setChecked(true);
					selectedUserids.add((String) chk.getTag());
				}

				okMenuItem.setEnabled(true);
			}

			// Refreshes the subtitle count after every toggle, matching what onResume shows.
			Utils.setActionBarTitle(getActivity(), R.string.chat_select_title,
					R.string.talk_sub_title, selectedUserids.size());
			break;
		}
	}

	class TalkUserListAdapter extends BaseAdapter
	{
		/**
		 * Indexed by a group's position in listUsers, empty groups included, which is why getView
		 * counts skipped groups.
		 */
		String sections[] = getResources().getStringArray(
				R.array.talk_user_chat_sel_user_section);

		public int getCount()
		{
			return getCount(listUsers);
		}

		/**
		 * Each non-empty group adds its users plus one header: groups of sizes 2, 0 and 3 give
		 * (2+1)+(3+1) = 7 rows.
		 */
		int getCount(ArrayList<ArrayList<User>> users)
		{
			int count = 0;

			if (users == null)
				return count;

			for (ArrayList<User> list : users)
			{
				if (list == null || list.size() <= 0)
					continue;

				count += list.size() + 1;
			}

			return count;
		}

		/**
		 * Subtracts whole groups until position falls inside one; index 0 of a group is its header
		 * and yields null. With sizes 2 and 3, position 4 skips the first group (3 rows) leaving
		 * 1, which returns the second group's first user.
		 */
		public User getItem(int position)
		{
			for (ArrayList<User> list : listUsers)
			{
				if (list == null || list.size() == 0)
					continue;

				int cnt = list.size() + 1;
				if (position == 0)
					return null;
				else if (position >= cnt)
					position -= cnt;
				else
					return list.get(position - 1);
			}

			return null;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			int gidx = 0;
			boolean isSection = false;
			int i = position;

			// The recycled view is dropped because header and user rows use different layouts, so
			// every row is inflated fresh.
			convertView = null;
			for (ArrayList<User> list : listUsers)
			{
				if (list == null || list.size() == 0)
				{
					// Skipped null or empty groups still advance gidx so sections[gidx] stays
					// aligned with the group's index.
					gidx++;
					continue;
				}

				int cnt = list.size() + 1;
				if (i == 0)
				{
					isSection = true;
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.talk_user_list_section, parent, false);
					// Header rows get no click listener, so they can never reach onClick.
					convertView.setOnClickListener(null);
					break;
				}
				else if (i >= cnt)
				{
					i -= cnt;
				}
				else
					break;
				gidx++;
			}

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.talk_user_list_item, parent, false);
				convertView.setOnClickListener(ShareSelectUserFragment.this);
			}

			if (isSection)
			{
				TextView sectionView = (TextView) convertView
						.findViewById(R.id.section);
				sectionView.setText(sections[gidx]);
			}
			else
			{
				// Looked up with the original position, not the reduced i, because getItem does
				// its own group walk.
				User user = getItem(position);
				convertView.setTag(user);

				ImageView photo = (ImageView) convertView
						.findViewById(R.id.photo);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.name);
				TextView url = (TextView) convertView.findViewById(R.id.url);

				CheckBox chk = (CheckBox) convertView.findViewById(R.id.chk);
				chk.setTag(user.userid);
				chk.setVisibility(View.VISIBLE);
				// Check state is rebuilt from selectedUserids on each bind, since rows carry no
				// state of their own.
				chk.setChecked(selectedUserids.contains(user.userid));

				String photoPath = TalkActivity.getProfilePhotoPath(
						getActivity(), user.userid);

				if (Utils.existFile(photoPath))
				{
					Utils.addImageLoaderTaskAndExec(taskMap, photoPath,
							new ImageLoaderTask(photoPath, photo));
				}
				else
				{
					// Users without a photo file get a placeholder chosen by id: id 7 with four
					// placeholders uses index 7 % 4 = 3.
					photo.setImageResource(Constant.noProfileImgs[(int) (user.id
							% Constant.noProfileImgs.length)]);
				}

				// A non-empty custom nickname replaces the name, and a non-empty nickname is
				// appended in parentheses.
				String userName = (user.customNick == null || user.customNick
						.isEmpty()) ? user.name : user.customNick;
				String name = user.nickname.isEmpty() ? userName : userName
						+ "(" + user.nickname + ")";
				nameView.setText(name);

				url.setText("https://" + user.siteid
						+ ".portal.example");
			}

			return convertView;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Same group walk as getItem; headers report disabled, so the ListView does not treat them
		 * as selectable.
		 */
		public boolean isEnabled(int position)
		{
			for (ArrayList<User> list : listUsers)
			{
				if (list == null || list.size() == 0)
					continue;

				int cnt = list.size() + 1;
				if (position == 0)
					return false;
				else if (position >= cnt)
					position -= cnt;
				else
					return true;
			}

			return false;
		}

		/**
		 * Matching is a case-sensitive substring test on the display name, phone and siteid.
		 */
		void filter(String filterStr)
		{
			if (filterStr == null || filterStr.isEmpty())
				listUsers = allUsers;
			else
			{
				ArrayList<ArrayList<User>> filtered = new ArrayList<ArrayList<User>>();

				for (ArrayList<User> list : allUsers)
				{
					if (list == null)
					{
						// Null groups are kept as null entries so group indexes, and thus section
						// titles, stay aligned with allUsers.
						filtered.add(null);
						continue;
					}

					ArrayList<User> matches = new ArrayList<User>();
					for (User u : list)
					{
						String name = (u.customNick == null
								|| u.customNick.isEmpty() ? u.name
								: u.customNick);

						if (name.indexOf(filterStr) >= 0
								|| u.phone.indexOf(filterStr) >= 0
								|| u.siteid.indexOf(filterStr) >= 0)
							matches.add(u);
					}

					// A group with no matches becomes null, so its header disappears along with
					// its rows.
					if (matches.size() == 0)
						filtered.add(null);
					else
						filtered.add(matches);
				}

				listUsers = filtered;
			}

			notifyDataSetChanged();
		}
	}
}
