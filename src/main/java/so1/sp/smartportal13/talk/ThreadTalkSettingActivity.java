/*
 * Shows the settings screen for one talk thread. It loads the thread and its members from
 * TalkDatabaseHelper and lists them under an optional invite row. From here the user can toggle
 * notifications, open the thread gallery, leave, ban members or change leaders. Each action builds
 * a Client request and sends it through startSubmit or startSubmitWithoutProgress; onSubmit gets
 * back the request and response, shows a failure toast or applies the change to the local
 * database, then refreshes the list or finishes with a result code. users, senderChatType,
 * isAdminJoined and curThread are filled by onCreate and updateTalkJoinUser, and the adapter and
 * click handlers read them.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.ImageLoaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqExitGroupTalk;
import so1.sp.smartportal13.Client.ReqInviteToGroupTalk;
import so1.sp.smartportal13.Client.ReqSetLeader;
import so1.sp.smartportal13.Client.ReqSetNotify;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResExitGroupTalk;
import so1.sp.smartportal13.Client.ResInviteToGroupTalk;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class ThreadTalkSettingActivity extends BaseTalkActivity implements OnClickListener {	
	/**
	 * Request code for the member picker; the same value is also passed to setResult after a
	 * successful invite.
	 */
	static final int REQ_INVITE_USER = 1;
	static final int REQ_GALLERY = 2;
	
	TalkDatabaseHelper dbHelper;
	JoinedUserListAdapter joinedUserAdapter;
	ListView joinedList;
	TalkDatabaseHelper.Thread curThread;
	/**
	 * Image loader tasks for profile photos, keyed by file path; onDestroy clears them through
	 * Utils.clearImageLoaderTask.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	/**
	 * Current members of the thread as stored in the database. The adapter draws its rows from
	 * this list, and onSubmit looks up display names in it by userid.
	 */
	ArrayList<User> users;
	/**
	 * Id of the logged-in user, read from AbSetting under "userid"; rows and requests compare
	 * member ids against it to find the user's own entry.
	 */
	String sender;
	
	boolean isAdminJoined = false;
	/**
	 * The logged-in user's chatType in this thread. The adapter shows the leader button only when
	 * it is 1, and the ban button when it is 1, or when it is 2 and the row's member has chatType
	 * 0.
	 */
	int senderChatType;
	TextView btnNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_talk_setting);
		
		// -1 marks a missing extra, and the screen closes at once in that case.
		threadId = getIntent().getLongExtra("threadId", -1);
		
		Log.d("SmartPortal", "ThreadTalkSettingActivity, threadId:" + threadId);
		
		if(threadId == -1) {
			Log.d("SmartPortal", "ThreadTalkSettingActivity, wrong threadId");
			
			finish();
			return;
		}
		
		sender = AbSetting.getString(this, "userid");
		
		TextView str = (TextView)findViewById(R.id.str_id);
		str.setText(R.string.chat_setting);
		str.setOnClickListener(this);
		
	    btnNotify = (TextView) findViewById(R.id.btn_notify);

		findViewById(R.id.btn_exit).setOnClickListener(this);
		btnNotify.setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		
		dbHelper = TalkDatabaseHelper.getInstance(this);
		
		curThread = dbHelper.queryThreadById(threadId);
		
		// A notify value of 1 means on; any other value shows the button as off.
		toggleBtnNotify(curThread.notify==1);
		
		joinedList = (ListView) findViewById(R.id.thread_joined_list);
		joinedUserAdapter = new JoinedUserListAdapter();
		joinedList.setAdapter(joinedUserAdapter);
		updateTalkJoinUser();

		// This check has to come after updateTalkJoinUser(), which is what sets isAdminJoined when
		// a "soco" member is found.
		if(isAdminJoined) {
			findViewById(R.id.btn_gallery).setVisibility(View.GONE);
			findViewById(R.id.str_notify).setVisibility(View.GONE);
			btnNotify.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Utils.clearImageLoaderTask(taskMap);
	}
	
	 /**
	  * Sets the label and the selected state together. onClick reads the selected state to decide
	  * which value to send next, so the two must not drift apart.
	  */
	 void toggleBtnNotify(boolean isOn) {
		btnNotify.setText(isOn ? R.string.on_text : R.string.off_text);
		btnNotify.setSelected(isOn);
	}
	
	@Override
	public void onSubmit(Req req, Res res) {
		super.onSubmit(req, res);
		
		if(res.err != Client.ERR_SUCCESS) {
			Log.e("SmartPortal", "ThreadTalkSettingActivity, submit error:" + res.err);
			
			String msg = getString(R.string.retry_later);
			
			if(req instanceof ReqInviteToGroupTalk) {
				ReqInviteToGroupTalk reqInvite = (ReqInviteToGroupTalk) req;
				// Ids arrive comma-joined, as built in onActivityResult. Names are looked up in
				// users and joined with ",", and any id not in users is skipped: "a,b" with only a
				// listed gives just a's name.
				String[] userids = reqInvite.userids.split(",");
				StringBuilder invitedUserString = new StringBuilder();
				
				for(int i=0; i<userids.length; i++) {
					for(User u: users) {
						if(!u.userid.equals(userids[i])) continue;
						
						if(invitedUserString.length() > 0) {
							invitedUserString.append(",");
						}					
						// Display name rule used throughout: customNick when it is non-null and
						// non-empty, otherwise name.
						invitedUserString.append(u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name);
						
						break;
					}			
				}
				
				Toast.makeText(this, String.format(getString(R.string.invite_user_fail), invitedUserString.toString(), msg), Toast.LENGTH_SHORT).show();
			}
			// 내보내기
			else if(req instanceof ReqExitGroupTalk) {
				ReqExitGroupTalk reqExit = (ReqExitGroupTalk) req;
				
				// 내 자신이면
				if(reqExit.userid.equals(reqExit.sender)) {				
					// A failed leave by the user still closes the screen, with result 2.
					setResult(2);
					finish();
		
					return;
				}
				
				String nickname = "";
				
				for(User u: users) {
					if(!u.userid.equals(reqExit.userid)) continue;
					
					nickname = u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name;					
					
					break;
				}			
				
				Toast.makeText(this, String.format(getString(R.string.ban_user_fail), nickname, msg), Toast.LENGTH_SHORT).show();
			}
			else if(req instanceof ReqSetLeader) {
				ReqSetLeader reqLeader = (ReqSetLeader) req;
				
				String nickname = "";
				
				for(User u: users) {				
					if(!u.userid.equals(reqLeader.userid)) continue;
					
					nickname = u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name;
					
					break;
				}
				
				// set==1 was a promote request, so set_leader_fail is used; otherwise
				// unset_leader_fail.
				Toast.makeText(this, String.format(getString(reqLeader.set==1?R.string.set_leader_fail:R.string.unset_leader_fail), nickname, msg), Toast.LENGTH_SHORT).show();
			}
			
			return;
		}

		if(req instanceof ReqInviteToGroupTalk) {
			ReqInviteToGroupTalk reqInvite = (ReqInviteToGroupTalk) req;
			ResInviteToGroupTalk resInvite = (ResInviteToGroupTalk) res;
			
			String[] userids = reqInvite.userids.split(",");
			// Looked up only so the inviter's name can start the system message.
			User senderUser = dbHelper.queryUserByUserid(sender);
			StringBuilder invitedUserString = new StringBuilder();

			// The join rows and the system messages are written in one transaction, so they commit
			// together at setTransactionSuccessful and endTransaction.
			dbHelper.beginTransaction();
			
			for(int i=0; i<userids.length; i++) {
				dbHelper.insertTalkJoinUser(userids[i], 0, reqInvite.threadId);
				
				User invitedUser = dbHelper.queryUserByUserid(userids[i]);
				
				if(invitedUserString.length() > 0) {
					invitedUserString.append(", ");
				}
				
				String nickname = invitedUser.customNick!=null&&!invitedUser.customNick.isEmpty() ? invitedUser.customNick : invitedUser.name;
				invitedUserString.append(String.format(getString(R.string.system_username_normal), nickname));
			}
			
			// The finished message is the inviter prefix and a space, then each invitee formatted
			// with system_username_normal and separated by ", ", then the postfix.
			invitedUserString.insert(0, String.format(getString(R.string.system_invite_inviter), senderUser.name) + " ");
			invitedUserString.append(getString(R.string.system_invite_postfix));
			
			dbHelper.insertSystemMsg(invitedUserString.toString(), threadId, -1, System.currentTimeMillis());
			
			// Any ids the server returns in resInvite.users are turned into joined names and
			// reported in a second system message, which is inserted without an explicit
			// timestamp.
			if(resInvite.users != null && !resInvite.users.isEmpty()) {
				String noSotongUser = dbHelper.queryJoinedNameByUserids(threadId, -1, resInvite.users);			
				dbHelper.insertSystemMsg(String.format(getString(R.string.system_no_install_sotong), noSotongUser), threadId, -1);
			}
			
			dbHelper.setTransactionSuccessful();
			dbHelper.endTransaction();
		
			// Closes right after a successful invite, with result 1 (REQ_INVITE_USER).
			setResult(REQ_INVITE_USER);
			finish();
		}
		else if(req instanceof ReqExitGroupTalk) {
			ReqExitGroupTalk reqExit = (ReqExitGroupTalk) req;
			ResExitGroupTalk resExit = (ResExitGroupTalk) res;
			
			// Banning someone else writes a toast and a local system message first; leaving
			// oneself skips both.
			if(!reqExit.userid.equals(reqExit.sender)) {
				String nickname = "";
				
				for(User u: users) {
					if(!u.userid.equals(reqExit.userid)) continue;
					
					nickname = u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name;
					
					break;
				}
				
				Toast.makeText(this, String.format(getString(R.string.ban_user), nickname), Toast.LENGTH_SHORT).show();				
				
				//Insert system msg.
				String systemNickname = String.format(getString(R.string.system_username_normal), nickname);
				String systemMsg = systemNickname + getString(R.string.system_exit_postfix);			
				dbHelper.insertSystemMsg(systemMsg, threadId, -1, System.currentTimeMillis());
			}
		
			// Sender
			if(reqExit.userid.equals(reqExit.sender)) {				
				// Result 3 means the user left the thread.
				setResult(3);
				finish();
		
				return;
			}
			
			// 둘자리에서 내보내기
			if(users.size() == 2) {
				// With two members, removing the other leaves only the user, so the screen closes
				// with result 2 instead of refreshing.
				setResult(2);
				finish();
			
				return;
			}
			
			// For a normal ban, unread counts above the server's lowId are lowered before the join
			// row is removed and users is reloaded. The reload does not go through
			// updateTalkJoinUser, so senderChatType and isAdminJoined stay as they were.
			setResult(1);

			dbHelper.decreaseTalkNonReadCntOverLowId(resExit.lowId, threadId);
			dbHelper.deleteTalkJoinUserByUserid(threadId, reqExit.userid);
			users = dbHelper.queryUsersByThreadId(threadId, -1);
			
			joinedUserAdapter.notifyDataSetChanged();
			
		}
		else if(req instanceof ReqSetLeader) {
			ReqSetLeader reqLeader = (ReqSetLeader) req;
			
			String nickname = "";
			
			for(User u: users) {
				if(!u.userid.equals(reqLeader.userid)) continue;
				
				nickname = u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name;
				// Promotion stores chatType 2 and demotion stores 0. The in-memory entry is
				// changed as well as the database row, so notifyDataSetChanged shows it without a
				// new query.
				u.chatType = reqLeader.set==1 ? 2 : 0;				
				
				dbHelper.updateTalkJoinUserWithType(u.chatType, u.userid, reqLeader.threadId);
				
				break;
			}
			
			Toast.makeText(this, String.format(getString(reqLeader.set==1?R.string.set_leader_user:R.string.unset_leader_user), nickname), Toast.LENGTH_SHORT).show();
			
			joinedUserAdapter.notifyDataSetChanged();
		}
		else if(req instanceof ReqSetNotify) {
			ReqSetNotify reqNoti = (ReqSetNotify) req;
			
			// The accepted value is written to the cached thread and then saved with updateThread.
			curThread.notify = reqNoti.set;
			dbHelper.updateThread(curThread, threadId);
			
			// The button is set only after the server accepts the change, to the value sent, so
			// two quick taps that both send the same value leave it matching the stored setting.
			toggleBtnNotify(reqNoti.set == 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQ_INVITE_USER) {
			// The picker reports a confirmed selection with RESULT_FIRST_USER; any other code sends
			// no request.
			if(resultCode == RESULT_FIRST_USER) {
				// The picker returns the chosen users under "users". Their ids are joined with
				// commas (users a and b give "a,b"), and onSubmit splits the string again.
				ArrayList<User> invitableUsers = (ArrayList<User>) data.getSerializableExtra("users");
				
				// Make request.
				ReqInviteToGroupTalk req = new ReqInviteToGroupTalk();
				req.sender = sender;
				req.threadId = threadId;
				
				StringBuilder userids = new StringBuilder();
				
				for(User u: invitableUsers) {
					if(userids.length() > 0) {
						userids.append(",");
					}
					
					userids.append(u.userid);
				}
				
				req.userids = userids.toString();
				
				startSubmit(req);
			}
		}
		else if(requestCode == REQ_GALLERY) {
			// Result 1 from the gallery closes this screen with result 3, the same code used when
			// the user leaves.
			if(resultCode == 1) {
				setResult(3);
				finish();
				
				return;
			}
		}
	}
	
	/**
	 * Used both for leaving (userid equals sender) and for banning; onSubmit tells the two apart
	 * by comparing reqExit.userid with reqExit.sender.
	 */
	void makeExitGroupTalkReq(String userid) {
		ReqExitGroupTalk req = new ReqExitGroupTalk();
		req.sender = sender;
		req.userid = userid;
		req.threadId = threadId;
		
		startSubmit(req);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.list_item:
			Log.d("SmartPortal", "ThreadTalkSettingActivity, onClick, list_item");

			// getView sets a null tag on the invite row and the row's User on member rows.
			Object obj = v.getTag();
			
			// Invite.
			if(obj == null) {			
				Intent i = new Intent(this, ChatSelectUserActivity.class);
				i.putExtra("threadId", threadId);
				startActivityForResult(i, REQ_INVITE_USER);
			}
			// Profile
			else {
				User u = (User) obj;
				
				Intent i = new Intent(this, DetailUserActivity.class);
				i.putExtra("user", u);
				
				// For a one-to-one thread the profile screen gets hideChat.
				if(curThread.isGroup == 0) {
					i.putExtra("hideChat", true);
				}
				
				if(u.type == 1) {
					i.putExtra("userType", 1);
				}
				
				startActivity(i);
			}
			
			break;
			
		case R.id.str_id:
			finish();
			
			break;
			
		case R.id.btn_notify:
			ReqSetNotify reqNotify = new ReqSetNotify();
			reqNotify.sender = sender;
			reqNotify.threadId = threadId;
			// Sends the opposite of the current state: a selected (on) button sends 0. The button
			// only changes when the success response arrives.
			reqNotify.set = btnNotify.isSelected() ? 0 : 1;
				
			startSubmitWithoutProgress(reqNotify);

			break;
			
		case R.id.btn_gallery:
			Intent galleryIntent = new Intent(this, TalkGalleryActivity.class);
			galleryIntent.putExtra("threadId", threadId);
			// The gallery lists the folder that holds the album's recentImgUri: the thread's images.
			TalkAlbumActivity.Album album = new TalkAlbumActivity.Album();
			album.bucketId = threadId;
			album.name = getString(R.string.lbl_gallery);
			// The folder path ends with a separator.
			album.recentImgUri = ThreadsTalkActivity.getImgThreadFolder(this, "" + threadId) + File.separator;
			galleryIntent.putExtra("album", album);
			startActivityForResult(galleryIntent, REQ_GALLERY);
			
			break;
			
		case R.id.btn_exit:
			// The leave request is sent from the Runnable handed to Utils.confirm, not directly.
			Utils.confirm(this
					, R.string.confirm_chat_exit_title
					, R.string.confirm_chat_exit_msg
					, R.string.chat_exit
					, new Runnable() {					
						@Override
						public void run() {
							// Make request.
							makeExitGroupTalkReq(sender);
						}
					}).show();				
			
			break;
			
			// 내보내기
		case R.id.btn_ban:
			// The ban button's tag is the row's User, set in getView.
			final User u = (User) v.getTag();
			
			// 둘자리에서 내보내기
			if(users.size() == 2) {
				Utils.confirm(this
						, R.string.confirm_last_ban_title
						, R.string.confirm_last_ban_msg
						, R.string.chat_ban
						, new Runnable() {
							
							@Override
							public void run() {
								// Make request.
								makeExitGroupTalkReq(u.userid);
							}
						}).show();
			}
			else {
				// Make request.
				makeExitGroupTalkReq(u.userid);
			}
			
			break;
			
		case R.id.btn_set_leader:
			final User leader = (User) v.getTag();
			
			// Make request.
			ReqSetLeader reqLeader = new ReqSetLeader();
			reqLeader.sender = sender;
			reqLeader.userid = leader.userid;
			reqLeader.threadId = threadId;
			// A member with chatType 0 is promoted (set 1); any other chatType is demoted (set 0).
			reqLeader.set = leader.chatType==0 ? 1 : 0;
			
			startSubmit(reqLeader);
			
			break;
		}
	}
	
	/**
	 * Rows are the invite row at position 0 when invitable() is true, followed by one row per
	 * entry in users.
	 */
	class JoinedUserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// For example, a group thread without "soco" that has 3 members gives 4 rows.
			return (invitable()?1:0) + (users == null ? 0 : users.size());
		}

		@Override
		public User getItem(int position) {
			// Takes an index into users, not a list position; getView subtracts 1 when the invite
			// row is shown.
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, so every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if(v == null) {
				v = getLayoutInflater().inflate(R.layout.talk_setting_list_item, parent, false);
				// The row's click listener is attached only when a row is inflated; recycled rows
				// keep it.
				v.setOnClickListener(ThreadTalkSettingActivity.this);
			}

			ImageView photo = (ImageView) v.findViewById(R.id.photo);
			TextView name = (TextView) v.findViewById(R.id.name);
			Button btnLeader = (Button) v.findViewById(R.id.btn_set_leader);
			Button btnBan = (Button) v.findViewById(R.id.btn_ban);
			
			name.setTextColor(Color.BLACK);
			
			// Both buttons start hidden on every bind so a recycled row never keeps buttons
			// meant for another user, nor shows them on the invite row.
			btnLeader.setVisibility(View.GONE);
			btnBan.setVisibility(View.GONE);
			
			// Invitable
			if(position==0 && invitable()) {
				name.setText(R.string.talk_invite);
				
				name.setTextColor(getResources().getColor(R.color.mint));
				photo.setImageResource(R.drawable.talk_invite);
				v.setTag(null);
			}
			// User
			else {			
				User u = getItem(invitable() ? position-1 : position);
				
				v.setTag(u);
				
				// Leader and ban buttons appear only in group threads and never on the user's own
				// row.
				if(curThread.isGroup==1 && !u.userid.equals(sender)) {
					// sender가 리더
					if(senderChatType==1) {
						btnLeader.setVisibility(View.VISIBLE);
						btnLeader.setSelected(u.chatType==2);
						
						btnLeader.setOnClickListener(ThreadTalkSettingActivity.this);
						btnLeader.setTag(u);
					}					
					
					// A chatType 1 user can ban anyone; a chatType 2 user can ban only members
					// with chatType 0.
					if(senderChatType==1 || (senderChatType==2&&u.chatType==0)) {
						btnBan.setVisibility(View.VISIBLE);
						btnBan.setOnClickListener(ThreadTalkSettingActivity.this);
						btnBan.setTag(u);
					}
				}
				
				// Profile photo.			
				photo.setTag(u.userid);			
				
				String photoPath = TalkActivity.getProfilePhotoPath(ThreadTalkSettingActivity.this, u.userid);
				
				// A stored profile photo is loaded asynchronously through taskMap. Without one,
				// "soco" gets the launcher icon and others get a default image.
				if(Utils.existFile(photoPath)) {
					Utils.addImageLoaderTaskAndExec(taskMap, photoPath, new ImageLoaderTask(photoPath, photo));
				}
				else {
					if(u.userid.equals("soco")) {
						photo.setImageResource(R.drawable.ic_launcher);
					}
					else {
						// The default image is picked by id modulo the array length: id 7 with 5
						// images picks index 2.
						photo.setImageResource(Constant.noProfileImgs[(int)(u.id % Constant.noProfileImgs.length)]);
					}
				}
				
				String nickname = u.customNick!=null&&!u.customNick.isEmpty() ? u.customNick : u.name;
				
				// The user's own row shows me_text instead of a nickname.
				if(u.userid.equals(sender)) {
					name.setText(R.string.me_text);
				}
				else {
					name.setText(nickname);
				}
			}
			
			return v;
		}		
	}
	
		/**
		 * Empty override: this screen has nothing to redraw for it.
		 */
		@Override
		void updateView() {
		}
		
	@Override
	void updateTalkJoinUser() {
		// Result codes from this screen: 2 when the thread has no members left, 1 otherwise.
		// isAdminJoined is only ever set to true here, never back to false.
		users = dbHelper.queryUsersByThreadId(threadId, -1);
		
		// With no members the screen closes with result 2 before the adapter is refreshed.
		if(users.size() == 0) {
			setResult(2);
			finish();
			return;		
		}
		setResult(1);
		
		// Records the user's own chatType and sets isAdminJoined if a "soco" member is present;
		// both feed the adapter and invitable().
		for(User u: users) {
			if(u.userid.equals(sender)) {
				senderChatType = u.chatType;
			}
			else if(u.userid.equals("soco")) {
				isAdminJoined = true;
			}
		}
		
		joinedUserAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Empty override: this screen shows no read state.
	 */
	@Override
	void updateViewWithSendReadTalk() {
		// Nothing to do.
	}
	
	/**
	 * The invite row is shown only in group threads that have no "soco" member.
	 */
	private boolean invitable() {
		return !isAdminJoined && curThread.isGroup==1;
	}
}
