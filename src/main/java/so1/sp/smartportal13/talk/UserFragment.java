/*
 * Shows the signed-in user's contact list, grouped as the local database returns it, with search
 * and per-row requests to the server. updateView reloads the groups from the database and rebuilds
 * the adapter rows, and filter rebuilds them for a search query. getView only prepares a photo
 * request and a site-info request for a row. The scroll listener sends those requests once
 * scrolling stops. onSubmit handles each server reply: it writes the results to the database,
 * updates the matching row and reloads the list.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;

public class UserFragment extends BaseTalkFragment implements View.OnClickListener
{
	/**
	 * Users grouped by list index as returned by queryRecommendees. The group at index 3 is the
	 * one sent in batches by makeCheckUsersReq.
	 */
	ArrayList<ArrayList<TalkDatabaseHelper.User>> allUsers;
	/**
	 * Groups that filter and getUserListView read rows from; every path shown here sets it to the
	 * same object as allUsers.
	 */
	ArrayList<ArrayList<TalkDatabaseHelper.User>> listUsers;
	UserListAdapter userAdapter;
	int userCount;
	ListView userList;
	String sender;
	SearchHelper searchHelper;
	/**
	 * Image loader tasks keyed by photo file path, cleared in onDestroy.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	/**
	 * Settings key holding the versionCode stored on the last onCreateView, used to force one full
	 * refresh after an upgrade.
	 */
	static final String RECENT_USERS_UPGRADE = "recentUsersUpgrade";
	public boolean lastItemVisibleFlag = false;
	int listLoadIdx = 0;
	int listLoadPage = 0;

	/**
	 * Dispatches each server reply by request type; any exception thrown inside is caught and
	 * dropped, so a bad reply leaves the list and database as they were.
	 */
	@Override
	public void onSubmit(Client.Req req, Client.Res res)
	{
		try
		{
			if (res.err != Client.ERR_SUCCESS)
			{
				hideProgress();
				Log.e("SmartPortal","UserFragment, submit error:" + res.err);
				// Marking the count as -1 makes the next onCreateView call refresh() again instead
				// of trusting the stored list.
				if (req instanceof Client.ReqGetRecommendees)
				{
					AbSetting.putInt(getActivity(), "users", -1);
					setTitleWithCount();
					updateView();
				}
			}
			else if (req instanceof Client.ReqGetRecommendees)
			{
				hideProgress();
				Client.ResGetRecommendees resRecommendees = (Client.ResGetRecommendees) res;
				dbHelper.beginTransaction();
				// The whole replacement runs in one transaction, so the old rows are deleted and
				// the new list written together.
				dbHelper.deleteUsersByType(1, 0);
				for (TalkDatabaseHelper.User user : resRecommendees.users)
				{
					String name = user.name;

					// The name is cleared before the update attempt and restored only for the
					// insert, so an existing row is updated without the server's name.
					user.name = null;
					if (!dbHelper.updateUserByUserid(user, user.userid))
					{
						user.name = name;
						dbHelper.insertUser(user);
					}
				}
				dbHelper.setTransactionSuccessful();
				dbHelper.endTransaction();
				// The title count here is the server list size, while setTitleWithCount counts the
				// adapter rows instead.
				userCount = resRecommendees.users.size();
				AbSetting.putInt(getActivity(), "users", userCount);
				AbSetting.putLong(getActivity(), "lastRefreshUser", resRecommendees.last);
				// Only replaces the action bar title when the activity has no title of its own
				// set.
				if (TalkActivity.talkTitle.isEmpty())
					Utils.setActionBarTitle(getActivity(), R.string.ab_tab_user_title, R.string.talk_sub_title, userCount);
				updateView();
			}
			else if (req instanceof Client.ReqGetUserPhoto)
			{
				Client.ReqGetUserPhoto reqPhoto = (Client.ReqGetUserPhoto) req;
				Client.ResGetUserPhoto resPhoto = (Client.ResGetUserPhoto) res;

				// obj holds the row position set in getView; without it the reply cannot be
				// matched to a row.
				if (reqPhoto.obj == null)
					return;

				String profilePhotoPath = TalkActivity.getProfilePhotoPath(getActivity(), reqPhoto.userid);

				// The request is only made for a row without a photo file, so any bitmap the server
				// sent is written, even when the stored photo id is already the server's.
				if (resPhoto.bm != null)
				{
					if (Utils.writeBmToFile(resPhoto.bm, profilePhotoPath, 100))
					{
						// A search may have rebuilt the rows since, so the row at that position must
						// still be this user's.
						int idx = Integer.parseInt(reqPhoto.obj.toString());
						if (idx < userAdapter.getCount() && reqPhoto.userid.equals(((ListData) userAdapter.getItem(idx)).userid))
							userAdapter.updatePhoto(idx, profilePhotoPath, resPhoto.profilePhoto);
						dbHelper.updateUserProfilePhotoByUserid(resPhoto.profilePhoto, reqPhoto.userid);
					}
				}
			}
			else if (req instanceof Client.ReqCheckUsers)
			{
				Client.ReqCheckUsers reqCheck = (Client.ReqCheckUsers) req;
				Client.ResCheckUsers resCheck = (Client.ResCheckUsers) res;
				dbHelper.deleteUserByUserids(resCheck.removeUsers);
				// more == 0 marks the last batch; only then are new users stored with type 1, the
				// sync time saved and the list reloaded.
				if (reqCheck.more == 0)
				{
					dbHelper.beginTransaction();
					if (resCheck.newUsers != null)
					for (TalkDatabaseHelper.User user : resCheck.newUsers)
					{
						user.type = 1;
						dbHelper.insertUser(user);
					}
					dbHelper.setTransactionSuccessful();
					dbHelper.endTransaction();
					AbSetting.putLong(getActivity(), "lastRefreshUser", resCheck.last);
					updateView();
				}
				else
				{
					// Asks for the next batch of 100, for example after idx 0 the next request
					// starts at 100.
					makeCheckUsersReq(reqCheck.idx + 100, reqCheck.last);
				}
			}
			else if( req instanceof Client.ReqGetUserInfo ) {
				Client.ReqGetUserInfo reqInfo = (Client.ReqGetUserInfo) req;
				Client.ResGetUserInfo resInfo = (Client.ResGetUserInfo) res;
				final TextView tv = (TextView) reqInfo.obj;
				// The TextView may have been recycled for another row since the request, so it is
				// updated only while its tag still holds this userid.
				if (tv.getTag().equals(reqInfo.userid)) {
					tv.setText("https://"+resInfo.user.siteid+".portal.example");
					TalkDatabaseHelper.User user = new TalkDatabaseHelper.User();
					user.siteid = resInfo.user.siteid;
					user.phone = resInfo.user.phone;
					user.profilePhoto = resInfo.user.profilePhoto;
					// Only the site, phone and photo fields are set here, so this update carries
					// no name.
					dbHelper.updateUserByUserid(user, reqInfo.userid);
				}
					
			}
		}
		catch (Exception e)
		{}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_talk_user, container, false);
		Log.e("chat","UserFragment");

		// The user id of the signed-in account, sent as sender on requests and passed to
		// startOneTalk.
		sender = AbSetting.getString(getActivity(), "userid");
		if (allUsers != null)
			allUsers.clear();
		if (listUsers != null)
			listUsers.clear();
		userList = (ListView) v.findViewById(R.id.talk_user_list);
		userAdapter = new UserListAdapter(v.getContext());
		userList.setAdapter(userAdapter);
		// Rows only build their requests in getView; this listener sends them for the visible rows
		// once the list comes to rest.
		userList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)

			{
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					try
					{
						int startIdx = view.getFirstVisiblePosition();
						int endIdx = view.getLastVisiblePosition();
						// Every visible row, the last one included, gets its requests.
						for (int idx = startIdx; idx <= endIdx; idx++)
							userAdapter.updateItem(idx);
						userAdapter.dataChange();
					}
					catch (Exception e)
					{
						Utils.Logging("onScrollStateChanged : " + e.toString());
					}
				}
			}
		});

		EditText editSearch = (EditText) v.findViewById(R.id.input_search);
		editSearch.setHint(R.string.search_users);
		searchHelper = new SearchHelper(editSearch, (ImageButton) v.findViewById(R.id.search_clear_btn));
		searchHelper.setOnAfterTextChangedListener(new SearchHelper.OnAfterTextChangedListener()
		{
			@Override
			public void onAfterTextChanged(Editable s)
			{
				userAdapter.filter(s.toString());
			}
		});

		// Force a full refresh when the stored upgrade marker is older
		FragmentActivity activity = getActivity();
		// A stored marker below this threshold sets the count to -1, which forces refresh() just
		// below; the marker is then raised to the current versionCode so this happens once.
		if (AbSetting.getInt(getActivity(), RECENT_USERS_UPGRADE) < 50933)
			AbSetting.putInt(activity, "users", -1);
		AbSetting.putInt(getActivity(), RECENT_USERS_UPGRADE, Constant.versionCode);

		// Right after the view is created the adapter is empty, so the real count appears when
		// onResume reloads the list.
		int users = AbSetting.getInt(activity, "users", -1);
		if (users == -1)
			refresh();
		else
			setTitleWithCount();

		return v;
	}

	/**
	 * Returns early before the view exists; otherwise the title shows the number of rows currently
	 * in the adapter, which during a search is the number of matches.
	 */
	void setTitleWithCount()
	{
		if( userAdapter == null ) return;
		userCount = userAdapter.getCount();
		Utils.setActionBarTitle(getActivity(), R.string.ab_tab_user_title, R.string.talk_sub_title, userCount);
	}

	/**
	 * Sends up to 100 userids from group 3, starting at idx, as one comma-separated string. Reads
	 * allUsers, so the list must already have been loaded by updateView.
	 */
	void makeCheckUsersReq(int idx, long last)
	{
		ArrayList<TalkDatabaseHelper.User> type3 = allUsers.get(3);
		Client.ReqCheckUsers req = new Client.ReqCheckUsers();
		req.sender = sender;
		if (type3 != null)
		{
			int total = type3.size();
			// For example, with 250 users, idx 0 and idx 100 each send 100 ids with more=1, and
			// idx 200 sends 50 ids with more=0.
			int num = Math.min(total - idx, 100);
			StringBuilder userids = new StringBuilder();
			for (int i = 0; i < num; i++)
			{
				TalkDatabaseHelper.User user = type3.get(i + idx);
				if (i > 0)
					userids.append(",");
				userids.append(user.userid);
			}
			req.userids = userids.toString();
			// A group of exactly 100 fits in one request, so that case also ends the batching.
			if (type3.size() == 100 || num < 100)
				req.more = 0;
			else
				req.more = 1;
		}
		else
		{
			req.more = 0;
		}
		req.last = last;
		req.idx = idx;
		startSubmitWithoutProgress(req);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads from the database before the title and the check request, so both see the
		// current rows.
		updateView();
		setTitleWithCount();
		int users = AbSetting.getInt(getActivity(), "users", -1);
		if (users != -1)
		{
			// Whole hours since the epoch, with the stored sync time also treated as milliseconds.
			// For example, now at hour 1000 and last at 998 gives 2, which is more than 1 and so
			// starts a check. At 999 the difference is 1, so no check is sent.
			long hoursNow = System.currentTimeMillis() / 1000 / 3600;
			long hoursLastRefresh = 0;
			try
			{
				hoursLastRefresh = AbSetting.getLong(getActivity(), "lastRefreshUser") / 1000 / 3600;
			}
			catch(Exception e)
			{}
			if(hoursNow - hoursLastRefresh > 1)
				makeCheckUsersReq(0, AbSetting.getLong(getActivity(), "lastRefreshUser"));
			else
				searchHelper.recentChanged();
		}
		else
			searchHelper.recentChanged();
	}

	/**
	 * Drops pending image loads and parallel submissions when the fragment is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
		stopSubmitParallel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Remove menu items
		menu.clear();

		// Inflate current menu
		inflater.inflate(R.menu.option_menu_talk_user, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.add_user:
				Intent intentAddUser = new Intent(getActivity(), AddUserActivity.class);
				startActivity(intentAddUser);
				return true;
			case R.id.refresh:
				refresh();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Tapping a row opens a one-to-one talk; tapping the photo opens that user's detail screen.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.list_item:
				// getView tags the row view with its ViewHolder, which carries the row's userid.
				ViewHolder holder = (ViewHolder) v.getTag();
				System.out.println("UserFragment list item click =========>  ");
				TalkActivity.startOneTalk(getActivity(), dbHelper, sender, holder.userid);
				break;
			case R.id.photo:
			{
				String userid = (String) v.getTag();

				TalkDatabaseHelper.User user = null;				
				// A break leaves only the inner loop, so if the userid appears in several groups,
				// the last group wins.
				for (ArrayList<TalkDatabaseHelper.User> users : allUsers)
				{
					if (users == null)
						continue;
					for(TalkDatabaseHelper.User candidate : users)
					{
						if(candidate.userid.equals(userid))
						{
							user = candidate;
							break;
						}
					}
				}				
				if (user == null)
					return;
					
				Intent intentDetailUser = new Intent(getActivity(), DetailUserActivity.class);
				intentDetailUser.putExtra("user", user);
				intentDetailUser.putExtra("availChangeName", true);
				// The extra is added only for type 1 users, so other types reach the detail screen
				// without it.
				if (user.type == 1)
					intentDetailUser.putExtra("userType", 1);
				startActivity(intentDetailUser);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * One display row, built from a database user with the name and site URL already formatted.
	 */
	public static class ListData
	{
		public String userid;
		public String name;
		public String url;
		public String profileText;
		public Drawable photo;
		public long id;
		public String photoPath;
		public String profilePhoto;
		public int type;
		/**
		 * Pending requests for this row, created by getView and sent by updateItem; null when the
		 * row needs no request.
		 */
		Client.ReqGetUserPhoto req = null;
		Client.ReqGetUserInfo reqInfo = null;

		/**
		 * Orders rows by display name using the default locale's collation rather than plain
		 * character codes.
		 */
		public static final Comparator<ListData> ALPHA_COMPARATOR = new Comparator<ListData>()
		{
			private final Collator sCollator = Collator.getInstance();

			@Override
			public int compare(ListData object1, ListData object2)
			{
				return sCollator.compare(object1.name, object2.name);
			}
		};
	}

	/**
	 * Shows the progress indicator here, and onSubmit hides it whether the request succeeds or
	 * fails.
	 */
	void refresh()
	{
		showProgress();
		setTitleWithCount();
		Client.ReqGetRecommendees req = new Client.ReqGetRecommendees();
		req.sender = AbSetting.getString(getActivity(), "userid");
		startSubmitWithoutProgress(req);
	}

	/**
	 * Holds the display rows; they are rebuilt whole by updateView (via getUserListView) or by
	 * filter, never edited in place except by updatePhoto.
	 */
	class UserListAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private ArrayList<ListData> mListData = new ArrayList<ListData>();

		public UserListAdapter(Context context)
		{
			super();
			mContext = context;
		}

		public void addItem(String name, String url, String profileText, long id, String userid, String photoPath,
				String profilePhoto, int type)
		{
			ListData addInfo = new ListData();
			addInfo.name = name;
			addInfo.url = url;
			addInfo.profileText = profileText;
			addInfo.id = id;
			addInfo.userid = userid;
			addInfo.photoPath = photoPath;
			addInfo.profilePhoto = profilePhoto;
			addInfo.type = type;
			mListData.add(addInfo);
		}

		public void remove(int position)
		{
			mListData.remove(position);
			dataChange();
		}

		public void clearAll()
		{
			mListData.clear();
			dataChange();
		}

		public void sort()
		{
			Collections.sort(mListData, ListData.ALPHA_COMPARATOR);
			dataChange();
		}
		public void dataChange()
		{
			// This goes through the outer field rather than this adapter, so it relies on
			// userAdapter being this same instance.
			userAdapter.notifyDataSetChanged();
		}
		/**
		 * Called for a visible position once scrolling stops. A photo request is sent only for
		 * rows that have one and whose type isn't 0. The site-info request is sent whenever it
		 * exists.
		 */
		public void updateItem(int index)
		{
			if( mListData.get(index).req == null || mListData.get(index).type == 0 ) {
				if (mListData.get(index).reqInfo != null)
					startSubmitParallelWithoutProgress(mListData.get(index).reqInfo);
			} else {
				startSubmitParallelWithoutProgress(mListData.get(index).req);
				if (mListData.get(index).reqInfo != null)
					startSubmitParallelWithoutProgress(mListData.get(index).reqInfo);
			}
		}
		public void updatePhoto(int idx, String photoPath, String profilePhoto)
		{
			mListData.get(idx).photoPath = photoPath;
			mListData.get(idx).profilePhoto = profilePhoto;
			dataChange();
		}

		@Override
		public int getCount()
		{
			return mListData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Binds one row and records what it still needs. A missing photo file gives the row a
		 * photo request, and an empty URL gives it a site-info request. Both are sent later by
		 * updateItem.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				/** get data source and set information */
				ViewHolder holder;
				// Row views are reused, so the holder is created only for a new view and read back
				// from the tag otherwise.
				if (convertView == null)
				{
					holder = new ViewHolder();
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.talk_user_list_item, null);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.url = (TextView) convertView.findViewById(R.id.url);
					holder.profileText = (TextView) convertView.findViewById(R.id.profile_text);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				ListData mData = mListData.get(position);
				holder.userid = mData.userid;
				// Both tags are the userid: the photo's tag is read by onClick, and the URL view's
				// tag is checked in onSubmit against the reply.
				holder.url.setTag(mData.userid);
				holder.photo.setTag(mData.userid);
				holder.photo.setOnClickListener(UserFragment.this);
				convertView.setOnClickListener(UserFragment.this);
				try
				{
					// Without a photo file, a placeholder is chosen by the row id modulo the array
					// length; for example, id 7 with 3 images picks index 1.
					if (Utils.existFile(mData.photoPath))
						Utils.addImageLoaderTaskAndExec(taskMap, mData.photoPath, new ImageLoaderTask(mData.photoPath,
								holder.photo));
					else
						holder.photo.setImageResource(Constant.noProfileImgs[(int) (mData.id % Constant.noProfileImgs.length)]);
				}
				catch (Exception e)
				{
					holder.photo.setImageResource(Constant.noProfileImgs[(int) (mData.id % Constant.noProfileImgs.length)]);
					Utils.Logging("photo exception: " + e.toString());
				}
				holder.name.setText(mData.name);
				holder.url.setText(mData.url);
				holder.profileText.setText(mData.profileText);
				// The position is stored so onSubmit can find this row again, and it is checked
				// against the userid there.
				if (!Utils.existFile(mData.photoPath))
				{
					mData.req = new Client.ReqGetUserPhoto();
					mData.req.obj = position;
					mData.req.userid = mData.userid;
					mData.req.path = "";
				}
				// The URL TextView itself is kept on the request so the reply can write the site
				// URL straight into it.
				if( mData.url== null || mData.url.isEmpty() ) {
					mData.reqInfo = new Client.ReqGetUserInfo();
					mData.reqInfo.obj = holder.url;
					mData.reqInfo.sender = AbSetting.getString(getActivity(), "userid");
					mData.reqInfo.userid = mData.userid;
				}
			}
			catch (Exception e)
			{
				Utils.Logging("getview : " + e.toString());
			}
			return convertView;
		}

		/**
		 * An empty or null query shows all users again. Any other query keeps the users whose
		 * display name, phone or site id contains the query, compared case-sensitively. Each call
		 * replaces all rows.
		 */
		void filter(String query)
		{
			// Also resets listUsers to allUsers, so a later search runs over the full list.
			if (query == null || query.isEmpty())
			{
				listUsers = allUsers;
				mListData.clear();
				for (ArrayList<TalkDatabaseHelper.User> group : listUsers)
				{
					if (group == null)
						continue;
					for (int i = 0; i < group.size(); i++)
					{
						TalkDatabaseHelper.User user = group.get(i);
						String profilePhotoPath = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
						String name = user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name;
						if (user.nickname != null && !user.nickname.isEmpty())
							name = name + "(" + user.nickname + ")";
						String url = "";
						if (user.siteid != null && !user.siteid.isEmpty())
							url ="https://"+ user.siteid+".portal.example";
						ListData addInfo = new ListData();
						addInfo.name = name;
						addInfo.url = url;
						addInfo.profileText = user.profileText;
						addInfo.id = user.id;
						addInfo.userid = user.userid;
						addInfo.photoPath = profilePhotoPath;
						addInfo.profilePhoto = user.profilePhoto;
						addInfo.type = user.type;
						mListData.add(addInfo);
					}
				}
				dataChange();
				return;
			}

			mListData.clear();
			for (ArrayList<TalkDatabaseHelper.User> group : listUsers)
			{
				if (group == null)
					continue;
				for (int i = 0; i < group.size(); i++)
				{
					TalkDatabaseHelper.User user = group.get(i);
					String name = user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name;

					// The match uses the custom nickname when set, else the name, before the
					// "(nickname)" suffix is added; for example, customNick "Boss" with nickname
					// "b1" matches "Boss" and is shown as "Boss(b1)".
					if (name.indexOf(query) >= 0 || (user.phone != null && user.phone.indexOf(query) >= 0)
							|| (user.siteid != null && user.siteid.indexOf(query) >= 0))
					{
						String profilePhotoPath = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
						if (user.customNick == null || user.customNick.isEmpty())
							name = user.name;
						else
							name = user.customNick;
						if (user.nickname != null && !user.nickname.isEmpty())
							name = name + "(" + user.nickname + ")";
						String url = "";
						if (user.siteid != null && !user.siteid.isEmpty())
							url ="https://"+ user.siteid+".portal.example";
						ListData addInfo = new ListData();
						addInfo.name = name;
						addInfo.url = url;
						addInfo.profileText = user.profileText;
						addInfo.id = user.id;
						addInfo.userid = user.userid;
						addInfo.photoPath = profilePhotoPath;
						addInfo.profilePhoto = user.profilePhoto;
						addInfo.type = user.type;
						mListData.add(addInfo);
					}
				}
			}
			dataChange();
		}
	}

	private class ViewHolder
	{
		public String userid;
		public TextView name;
		public TextView url;
		public TextView profileText;
		public ImageView photo;
	}

	/**
	 * Appends one adapter row per user in listUsers, in group order. It doesn't clear or notify,
	 * so callers clear the adapter first.
	 */
	void getUserListView()
	{
		for (ArrayList<TalkDatabaseHelper.User> group : listUsers)
		{
			if (group == null)
				continue;
			for (int i = 0; i < group.size(); i++)
			{
				TalkDatabaseHelper.User user = group.get(i);
				String profilePhotoPath = TalkActivity.getProfilePhotoPath(getActivity(), user.userid);
				String name = user.customNick != null && !user.customNick.isEmpty() ? user.customNick : user.name;
				if (user.nickname != null && !user.nickname.isEmpty())
					name = name + "(" + user.nickname + ")";
				String url = "";
				if (user.siteid != null && !user.siteid.isEmpty())
					url ="https://"+ user.siteid+".portal.example";
				userAdapter.addItem(name, url, user.profileText, user.id, user.userid, profilePhotoPath, user.profilePhoto,
						user.type);
			}
		}
	}

	/**
	 * Reloads the groups from the database and rebuilds every row. It runs after each completed
	 * refresh or full check, and on every resume.
	 */
	@Override
	void updateView()
	{
		if (allUsers != null && allUsers.size() > 0)
			allUsers.clear();
		if (listUsers != null && listUsers.size() > 0)
			listUsers.clear();
		// The old group lists are cleared before being replaced, and listUsers then points at the
		// same new object as allUsers.
		allUsers = dbHelper.queryRecommendees();
		listUsers = allUsers;
		userAdapter.clearAll();
		getUserListView();
	}
}
