/*
 * Searches users on the server by typed text and lets the user open a result's details or add it
 * to the local database. searchUser submits a ReqSearchUser, and onSubmit stores the returned list
 * and refreshes the adapter. Binding each row submits a parallel ReqGetUserPhoto whose reply, if
 * the row still shows that user, is written to the profile photo path, displayed and recorded in
 * the database. The add button inserts the user as a favorite and hides itself once a row id comes
 * back.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.BaseActivity;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqGetUserPhoto;
import so1.sp.smartportal13.Client.ReqSearchUser;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResGetUserPhoto;
import so1.sp.smartportal13.Client.ResSearchUser;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.SearchHelper;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class AddUserActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Request code for DetailUserActivity; its return refreshes the list so add buttons follow the
	 * database.
	 */
	static final int REQ_ADD_USER = 3012;

	TextView strId;
	EditText inputSearch;
	ListView searchedList;
	SearchHelper searchHelper;
	SearchedUserListAdapter searchedAdapter;
	/**
	 * Replaced only by a non-empty search result; an empty result hides the list but keeps the old
	 * data.
	 */
	ArrayList<User> searchedUser;
	TalkDatabaseHelper dbHelper;
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_add_user);
		Log.e("chat", "addUser\tOncreate\t");

		
		strId = (TextView) findViewById(R.id.str_id);
		strId.setText(R.string.user_invite);
		strId.setOnClickListener(this);
		
		inputSearch = (EditText) findViewById(R.id.input_search);
		inputSearch.setHint(R.string.search_users);
		ImageButton clearBtn = (ImageButton) findViewById(R.id.search_clear_btn);
		searchHelper = new SearchHelper(inputSearch, clearBtn);
		searchHelper
				.setOnTextChangedListener(new SearchHelper.OnTextChangedListener()
				{
					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{
						// The search button is usable only while the box holds text.
						findViewById(R.id.btn_search).setEnabled(s.length() > 0);
					}
				});
		searchHelper
				.setOnEditorActionListener(new SearchHelper.OnEditorActionListener()
				{
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						// The keyboard's done action searches exactly as the search button does.
						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							searchUser();
							return true;
						}

						return false;
					}
				});

		findViewById(R.id.btn_search).setOnClickListener(this);

		searchedList = (ListView) findViewById(R.id.talk_searched_list);
		searchedAdapter = new SearchedUserListAdapter();
		searchedList.setAdapter(searchedAdapter);

		dbHelper = TalkDatabaseHelper.getInstance(this);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.str_id:
			finish();
			break;
			
		case R.id.btn_search:
			searchUser();
			break;

		case R.id.list_item:
			Intent in = new Intent(this, DetailUserActivity.class);
			User resultUser = (User) v.getTag();
			// A locally stored copy is preferred, and addUser tells the detail screen the user is
			// not stored yet.
			User user = dbHelper.queryUserByUserid(resultUser.userid);

			in.putExtra("user", user != null ? user : resultUser);
			in.putExtra("addUser", user == null);

			startActivityForResult(in, REQ_ADD_USER);
			break;

		case R.id.btn_add_user:
			User addedUser =(User)v.getTag();
			// The user is marked favorite before insertion, and the button hides only when
			// insertUser returns a positive row id.
			addedUser.favorite=1;
			long rowId =dbHelper.insertUser(addedUser);
			if(rowId>0){
				v.setVisibility(View.GONE);	
			}
			Log.d("SmartPortal", "AddUserActivity, add_user:"+rowId);

			break;
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		Utils.clearImageLoaderTask(taskMap);
		// Also stops the parallel photo requests started while binding rows.
		stopSubmitParallel();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_ADD_USER)
			searchedAdapter.notifyDataSetChanged();
	}

	public void onSubmit(Req req, Res res)
	{
		super.onSubmit(req, res);

		// Failed requests are only logged, so the list keeps whatever it showed before.
		if (res.err != Client.ERR_SUCCESS)
		{
			Log.e("SmartPortal", "AddUserActivity, submit error:" + res.err);
			return;
		}

		if (req instanceof ReqSearchUser)
		{
			ResSearchUser resSearch = (ResSearchUser) res;
			Log.e("chat","res userData\t\t"+resSearch.users);
			
			if (resSearch.users == null || resSearch.users.size() <= 0)
			{
				searchedList.setVisibility(View.GONE);
				findViewById(R.id.not_fonud).setVisibility(View.VISIBLE);
			}
			else
			{
				searchedUser = resSearch.users;
				searchedList.setVisibility(View.VISIBLE);
				findViewById(R.id.not_fonud).setVisibility(View.GONE);
				searchedAdapter.notifyDataSetChanged();
			}
		}
		else if (req instanceof ReqGetUserPhoto)
		{
			ReqGetUserPhoto reqPhoto = (ReqGetUserPhoto) req;
			ResGetUserPhoto resGetUserPhoto = (ResGetUserPhoto) res;
			ImageView v = (ImageView) reqPhoto.obj;

			// The photo view's tag holds the userid it was bound to; a reply for a different
			// userid is ignored.
			if (v.getTag() == null || !v.getTag().equals(reqPhoto.userid))
				; // 스크롤 되었다.
			else
			{
				String path = TalkActivity.getProfilePhotoPath(this,
						reqPhoto.userid);

				if (resGetUserPhoto.bm != null)
				{
					// The bitmap is shown and the database updated only after it is written to the
					// profile path at quality 100.
					if (Utils.writeBmToFile(resGetUserPhoto.bm, path, 100))
					{
						v.setImageBitmap(resGetUserPhoto.bm);

						dbHelper.updateUserProfilePhotoByUserid(
								resGetUserPhoto.profilePhoto,
								reqPhoto.userid);
					}
				}
				else
				{
					Utils.existFile(path);
					v.setTag(null);
				}
			}
		}
	}

	void searchUser()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		ReqSearchUser req = new ReqSearchUser();
		req.sender = AbSetting.getString(this, "userid");
		// Surrounding spaces are trimmed before the text becomes the lookup.
		req.lookup = inputSearch.getText().toString().trim();
		Log.e("chat","addUser\tsearchUser\t");
		
		
		startSubmit(req);
	}

	class SearchedUserListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return searchedUser == null ? 0 : searchedUser.size();
		}

		public User getItem(int position)
		{
			return searchedUser.get(position);
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(
						R.layout.talk_searched_list_item, parent, false);
				convertView.setOnClickListener(AddUserActivity.this);
			}

			User user = getItem(position);
			convertView.setTag(user);

			ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView url = (TextView) convertView.findViewById(R.id.url);
			ImageButton btnAdd = (ImageButton) convertView.findViewById(R.id.btn_add_user);

			// Recycled rows may show the button from an earlier user, so it starts hidden and
			// reappears only for users missing from the local database.
			btnAdd.setVisibility(View.GONE);
			
			//얻은 userid와 내 db가 같은지 비교
			User dbUser = dbHelper.queryUserByUserid(user.userid);
			if (dbUser == null)
			{
				btnAdd.setVisibility(View.VISIBLE);
				btnAdd.setOnClickListener(AddUserActivity.this);
				btnAdd.setTag(user);
			}

			/*
			 * 사용자 사진 출력
			 */
			photo.setTag(user.userid);
			ReqGetUserPhoto req = new ReqGetUserPhoto();
			req.obj = photo;
			req.userid = user.userid;
			String photoPath = TalkActivity.getProfilePhotoPath(
					AddUserActivity.this, user.userid);
			// Sends the server's profilePhoto value only when a local photo file exists, otherwise
			// an empty path.
			req.path = (user.profilePhoto == null ? "" : user.profilePhoto);

			if (Utils.existFile(photoPath))
			{
				Utils.addImageLoaderTaskAndExec(taskMap, photoPath,
						new ImageLoaderTask(photoPath, photo));
			}
			else
			{
				req.path = "";
				// Placeholder chosen by row position: position 5 with four placeholders uses index
				// 1.
				photo.setImageResource(Constant.noProfileImgs[position
				                                              % Constant.noProfileImgs.length]);
			}
			
			// A photo request is submitted each time a row is bound, including rebinding after
			// scrolling.
			startSubmitParallelWithoutProgress(req);
			
			// Shows the last four characters of phone: "5551234" gives "1234". A shorter phone is
			// shown whole, and a user without one gets the name alone.
			String phoneTail = user.phone == null ? "" : user.phone.substring(Math.max(0, user.phone.length()-4), user.phone.length());
			
			Log.e("http","numberData\t\t"+phoneTail);
			name.setText(phoneTail.isEmpty() ? user.name : user.name +"("+phoneTail+")");
			url.setText("https://" + user.siteid + ".portal.example");

			return convertView;
		}
	}
}
