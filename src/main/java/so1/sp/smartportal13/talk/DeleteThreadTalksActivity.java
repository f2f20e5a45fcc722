/*
 * Shows one talk thread as a list with a checkbox on each row, and deletes the talks the user
 * selects. updateView loads up to listCnt talks into the cursor and fills the sender photo cache
 * and the title. The scroll listener widens that limit when the list comes to rest near its top.
 * The static mSelectIds set is shared by onClick, which edits it, and by the static
 * TalkListAdapter, which reads it to draw checkbox state. Result code 1 tells the caller that
 * every talk was selected or the thread was left without talks or users. The adapter draws each
 * row as incoming (mode 1), outgoing (mode 2) or a system line (mode 3), showing text, still
 * images, GIFs or video thumbnails.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.quariren.lib.ImageLoaderTask;
import com.quariren.lib.ImageLoaderTask.OnLoaderTaskPostListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Constant;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.LinkEnabledTextView.TextLinkClickListener;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.Talk;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class DeleteThreadTalksActivity extends BaseTalkActivity implements OnClickListener {
	/**
	 * Static, so one map is shared by every instance; onDestroy hands it to
	 * Utils.clearImageLoaderTask.
	 */
	public static HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	
	TalkDatabaseHelper.Thread curThread;
	/**
	 * Static so that the static adapter can read it in bindView and removeImgsByIds without a
	 * reference to the activity; onCreate replaces it with a new empty set.
	 */
	public static HashSet<Long> mSelectIds;
	/**
	 * Stays null until updateView runs; the adapter is first built with this null value and gets a
	 * real cursor through changeCursor.
	 */
	Cursor cursor = null;
	ListView	talkList;
	TalkListAdapter	talkAdapter = null;
	/**
	 * Row count of the current cursor. A row click compares the selection size with it to decide
	 * whether everything is selected, so it covers only the rows loaded so far.
	 */
	int	talkCount;
	boolean	mAllSelect = false;
	/**
	 * Row limit passed to queryTalksByThreadId. It grows by INC_LIST_CNT only when a larger query
	 * actually returns more rows.
	 */
	long	listCnt = ThreadsTalkActivity.INC_LIST_CNT;	
	TextView strId;
	/**
	 * Set by onScroll while one of the first three rows is visible, and read when scrolling stops.
	 */
	boolean doLoadData = false;
	TalkDatabaseHelper dbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_delete_thread_talks);
		
		// Stays -1 when the caller put no "threadId" extra in the intent.
		threadId = getIntent().getLongExtra("threadId", -1);
		mSelectIds = new HashSet<Long>();
		
		strId = (TextView)findViewById(R.id.str_id);
		
		findViewById(R.id.chk_sel_all).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		
		dbHelper = TalkDatabaseHelper.getInstance(this);
		// curThread supplies id and clientId for the user query below, and isGroup for the title
		// in updateView.
		curThread = dbHelper.queryThreadById(threadId);
		// The activity is the click listener, so row taps come back to onClick as R.id.list_item.
		// No long-click listener is given, and the final true shows the checkboxes.
		talkAdapter = new TalkListAdapter(this, cursor, this, null, true);
		talkAdapter.setThreadUsers(dbHelper.queryUsersByThreadId(curThread.id, curThread.clientId));
		
		talkList = (ListView)findViewById(R.id.talk_list);
		talkList.setAdapter(talkAdapter);
		talkList.setDivider(null);

		talkList.setScrollingCacheEnabled(false);
		talkList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading waits for the scroll to stop near the top, so each fling runs at most
				// one query instead of one per onScroll callback.
				if( doLoadData && scrollState == SCROLL_STATE_IDLE ) {
					// With listCnt at N, this asks for N + INC_LIST_CNT rows and then compares the
					// count with the current cursor.
					Cursor c = dbHelper.queryTalksByThreadId(threadId, listCnt + ThreadsTalkActivity.INC_LIST_CNT);
					
					int oldCount = cursor.getCount(), newCount = c.getCount();
					// An equal count means no further talks exist. The new cursor is closed and
					// listCnt is left as it was, so the next idle stop near the top runs the same
					// query again.
					if( newCount != oldCount ) {
						cursor.close();
						cursor = c;
						listCnt += ThreadsTalkActivity.INC_LIST_CNT;
						talkCount = newCount;
						
						talkAdapter.changeCursor(cursor);
						doLoadData = false;
						// Moves to index newCount - oldCount. If the extra rows come before the
						// old ones, that is where the former first row now sits; going from 20 to
						// 35 rows selects row 15.
						talkList.setSelection(newCount - oldCount);
					}
					else
						c.close();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The first three rows count as "near the top".
				if( firstVisibleItem < 3 )
					doLoadData = true;
				else
					doLoadData = false;
			}
		});
		updateView();
	}
	
	@Override
	protected void onDestroy() {
		// The cursor belongs to this activity, so it is closed here, and the shared loader tasks
		// are cleared before the superclass teardown.
		if( cursor != null )
			cursor.close();
		
		Utils.clearImageLoaderTask(taskMap);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.chk_sel_all :
			// The activity toggles its own flag instead of reading the header checkbox, so the two
			// stay in step only through the updates made in this method.
			mAllSelect = !mAllSelect;
			
			// Column 0 is the talk id. An empty cursor makes moveToFirst fail, so the else branch
			// clears the selection and disables delete even though mAllSelect is now true.
			if( mAllSelect && cursor.moveToFirst() ) {
				mSelectIds.add(cursor.getLong(0));
				while( cursor.moveToNext() )
					mSelectIds.add(cursor.getLong(0));
				
				findViewById(R.id.btn_delete).setEnabled(true);
			}
			else {
				mSelectIds.clear();
				
				findViewById(R.id.btn_delete).setEnabled(false);
			}

			// Invalidating makes every visible row rebind, so bindView redraws each checkbox from
			// mSelectIds.
			talkAdapter.notifyDataSetInvalidated();
			break;
		case R.id.btn_cancel :
			finish();
			break;
		case R.id.btn_delete :
			// The button does nothing with an empty selection. Otherwise Utils.confirm shows a
			// dialog, and the Runnable runs when the user confirms.
			if( mSelectIds.size() > 0 ) {
				Utils.confirm(this, R.string.delete_talk, R.string.del_sel_talk, R.string.delete, new Runnable() {
					@Override
					public void run() {
						// When everything is selected, no rows or files are removed here. The
						// activity only returns result code 1 and finishes.
						if( mAllSelect )
							setResult(1);
						else {
							// 선택된 모든 talk를 삭제한다.
				        	dbHelper.deleteTalksByIds(mSelectIds);
				        	// 만약, 첨부화일이 있는경우, 화일을 삭제한다. 
				        	if( cursor.moveToFirst() ) {
				        		do {
				        			// Walks the cursor from its first row to find each selected id
				        			// and build its Talk, which gives the attachment path.
				        			if( mSelectIds.contains(cursor.getLong(0)) ) {
				        				Talk t = TalkDatabaseHelper.genTalk(cursor);
				        				// Types 3 (image) and 4 (video) keep their attachment in a
				        				// file at t.path; both branches delete that file.
				        				if( t.type == 3 )
				        					new File(t.path).delete();
				        				else if( t.type == 4 )
											new File(t.path).delete();				        				
				        			}
				        		}while( cursor.moveToNext() );
				        	}
				        	
				        	// 해당 Thread에서 마지막으로 Insert된 Talk를 얻는다.
				        	Talk lastTalk = dbHelper.queryTalkWhichLastInserted(threadId);
				        	// 해당 Talk가 있으면 Thread의 Last부분을 갱신한다.
				    	   	if( lastTalk != null ) {
				    			// Only date and last are set on this new Thread, with the newest
				    			// remaining talk's date and body; updateThread applies it to
				    			// threadId.
				    			TalkDatabaseHelper.Thread thread = new TalkDatabaseHelper.Thread();
				    			thread.date = lastTalk.date;
				    			thread.last = lastTalk.body;
				    			dbHelper.updateThread(thread, threadId);
				    	   	}
				    	   	// 해당 Talk가 없으면 호출한 화면에 알린다.
				    	   	else
				    	   		setResult(1);
						}							
			        	// 창을 닫는다.
			        	finish();
					}
				}).show();
			}
			break;
		// Row taps arrive here because bindView sets clickListener on each row. The row's checkbox
		// tag holds the talk id as a Long.
		case R.id.list_item :
			CheckBox chk = (CheckBox)v.findViewById(R.id.chk);
			if( chk.isChecked() ) {
				chk.setChecked(false);
				
				mSelectIds.remove((Long)chk.getTag());
				
				// Clearing any row always turns off select-all, and the delete button is disabled
				// once nothing remains selected.
				mAllSelect = false;
				((CheckBox)findViewById(R.id.chk_sel_all)).setChecked(false);
				
				if( mSelectIds.size() == 0 )
					findViewById(R.id.btn_delete).setEnabled(false);
			}
			else {
				chk.setChecked(true);
				
				mSelectIds.add((Long)chk.getTag());
				// Select-all turns on when the selection covers every loaded row, for example 12
				// selected out of talkCount 12.
				if( mSelectIds.size() == talkCount ) {
					mAllSelect = true;
					((CheckBox)findViewById(R.id.chk_sel_all)).setChecked(true);
				}
				
				findViewById(R.id.btn_delete).setEnabled(true);
			}
			
		}
	}

	@Override
	void updateViewWithSendReadTalk() {
	}

	@Override
	void updateView() {
		// Closes the previous cursor before requerying with the current listCnt, so at most one
		// cursor stays open. When the thread has no talks, the thread row is deleted and the
		// screen closes.
		if( cursor != null ) {
			cursor.close();
		}
		cursor = dbHelper.queryTalksByThreadId(threadId, listCnt);
		talkAdapter.changeCursor(cursor);
		
		talkCount = cursor.getCount();
		if( talkCount == 0 ) {
			dbHelper.deleteThreadById(threadId);
			finish();
		}
		else {
			// A fresh cursor starts before row 0, so this loop visits every row. Any sender whose
			// profile photo file exists is decoded into adapter.photos, keyed by strId; repeated
			// senders overwrite the same entry.
			while( cursor.moveToNext() ) {
				Talk t = TalkDatabaseHelper.genTalk(cursor);
				String photoPath = TalkActivity.getProfilePhotoPath(this, t.strId);
				if( Utils.existFile(photoPath) )
					talkAdapter.photos.put(t.strId, Utils.readBmFromFile(photoPath));
			}
			
			String joinedNames = dbHelper.queryJoinedName(threadId, AbSetting.getString(this, "userid"));
			// Joined names are comma separated. More than two names, or isGroup == 1, shows the
			// group title with names.length + 1; for example "a,b,c" shows 4.
			String names[] = joinedNames.split(",");
			// isGroup is compared with a null check first because it can be null.
			if( (curThread.isGroup != null && curThread.isGroup == 1) || names.length > 2 ) {
				strId.setText(Utils.getColoredTitle(this, 
						R.string.group_chatting, R.color.color_1, 
						R.string.talk_sub_title, R.color.talk_cnt_color, names.length +1));
			}
			else
				strId.setText(joinedNames);
			
			// Scrolls to the last row after loading.
			talkList.setSelection(talkList.getCount() -1);
		}
	}

	@Override
	void updateTalkJoinUser() {
		// When the thread has no users left, the caller gets result code 1 and the screen closes.
		if( dbHelper.queryUsersByThreadId(threadId, -1).size() == 0 ) {
			setResult(1);
			finish();
		}
	}

	//----------------------------------------------------------//
	// Belows are the talk list adapter class definition.
	//----------------------------------------------------------//
	public static class TalkListAdapter extends CursorAdapter 
			implements OnLoaderTaskPostListener, TextLinkClickListener {
		 /**
		  * Holds talkImgs keys in the order onPostExecute added them. Index 0 is the key evicted
		  * when the cache grows past 10 entries.
		  */
		 ArrayList<Long> imgLastPos = new ArrayList<Long>();
		 ArrayList<Long> gifLastPos = new ArrayList<Long>();
		 /**
		  * Passed to GifView.setPlayCount for every GIF bound after it is set; setGifPlayCount
		  * changes it.
		  */
		 int gifPlayCount = 5;
		/**
		 * Sender profile bitmaps keyed by the user's strId, filled by updateView and read by
		 * bindView.
		 */
		public HashMap<String, Bitmap> photos;
		/**
		 * Decoded talk image bitmaps keyed by talk id, filled by bindView and onPostExecute.
		 * removeImgsByIds recycles entries, so it must run only when no row still shows them.
		 */
		public LongSparseArray<Bitmap> talkImgs;
		public LongSparseArray<InputStream> talkGifs;
		boolean isShowChkBox;
		OnClickListener clickListener;
		OnLongClickListener longClickListener;
		/**
		 * Half of Constant.screenHeight, computed once when the adapter is created. It caps the
		 * displayed height of images and thumbnails.
		 */
		final int MAX_IMG_HEIGHT = (int)(Constant.screenHeight * 0.5f);
		ArrayList<User> threadUsers;
		Context ctx;
		
		/**
		 * Creates empty caches. With this constructor alone the listeners stay null and
		 * isShowChkBox stays false, so no checkboxes appear.
		 */
		public TalkListAdapter(Context ctx, Cursor c) {
			super(ctx, c);
			this.ctx = ctx;
			photos = new HashMap<String, Bitmap>();
			talkImgs = new LongSparseArray<Bitmap>();
			talkGifs = new LongSparseArray<InputStream>();
		}

		public TalkListAdapter(Context ctx, Cursor c, OnClickListener imgClickListener, OnLongClickListener longClickListener, boolean isShowChkBox) {
			this(ctx, c);
			this.isShowChkBox = isShowChkBox;
			clickListener = imgClickListener;
			this.longClickListener = longClickListener;
		}
		
		public void setThreadUsers(ArrayList<User> threadUsers) {
			this.threadUsers = threadUsers;
		}
		
		/**
		 * The ImageView's tag must be a Talk. When the cache already holds more than 10 bitmaps,
		 * the entry keyed by imgLastPos.get(0) is removed before the new one is stored.
		 */
		@Override
		public void onPostExecute(ImageView iv, Bitmap bm) {
			Talk t =(Talk)iv.getTag();

			if( talkImgs.size() > 10 )
				talkImgs.remove(imgLastPos.get(0));
			
			talkImgs.put(t.id, bm);
			imgLastPos.add(t.id);
		}

		public void setGifPlayCount(int count) {
			gifPlayCount = count;
		}
		
		/**
		 * Drops every selected talk's bitmap from the cache and recycles it. Ids with no cached
		 * bitmap are skipped by the null check.
		 */
		public void removeImgsByIds() {
			for( Long id : mSelectIds ) {
				Bitmap b = talkImgs.get(id);
				talkImgs.remove(id);
				
				if( b != null )
					b.recycle();
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			// Every row uses the same layout, and bindView sets the visibility of each part on
			// every bind.
			return View.inflate(context, R.layout.talk_list_item, null);
		}
		
		@Override
		public void onTextLinkClick(View textView, String clickedString) {
			 // Opens the tapped link in a browsable activity. EXTRA_APPLICATION_ID carries this
			 // package name so the browser can group the links this app opens.
			 Intent 	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedString));
			 intent.addCategory (Intent.CATEGORY_BROWSABLE);
			 intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
			 ctx.startActivity(intent);
		}

		@Override
		public void bindView(final View view, final Context context, Cursor cursor) {
			
			// The whole bind runs inside one try block. Any exception is only logged, which can
			// leave the row partly bound.
			try {
				view.setOnClickListener(clickListener);
				Talk talk = TalkDatabaseHelper.genTalk(cursor);
				view.setTag(talk);
				LinearLayout inboxLayout = (LinearLayout)view.findViewById(R.id.inbox_layout);
				LinearLayout outboxLayout = (LinearLayout)view.findViewById(R.id.outbox_layout);
				TextView date = (TextView)view.findViewById(R.id.date);
				ImageView photo = (ImageView)view.findViewById(R.id.photo);
				TextView intime = (TextView)view.findViewById(R.id.intime);
				TextView name = (TextView)view.findViewById(R.id.talk_name);
				LinkEnabledTextView inbox = (LinkEnabledTextView)view.findViewById(R.id.talk_inbox);
				ImageView inbox_img = (ImageView)view.findViewById(R.id.talk_inbox_img);
				GifView inbox_img_gif = (GifView)view.findViewById(R.id.talk_inbox_img_gif);
				TextView outtime = (TextView)view.findViewById(R.id.outtime);
				LinkEnabledTextView outbox = (LinkEnabledTextView)view.findViewById(R.id.talk_outbox);
				ImageView outbox_img = (ImageView)view.findViewById(R.id.talk_outbox_img);
				GifView outbox_img_gif = (GifView)view.findViewById(R.id.talk_outbox_img_gif);
				ImageView failed = (ImageView)view.findViewById(R.id.failed);
				TextView in_nonread = (TextView)view.findViewById(R.id.talk_in_nonread);
				TextView out_nonread = (TextView)view.findViewById(R.id.talk_out_nonread);
				CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
				
				// 선택삭제모드인 경우 Checkbox를 보여준다.
				if( isShowChkBox ) {
					// Only in checkbox mode: the tag gives onClick the talk id, and the checked
					// state is restored from mSelectIds each time a row is recycled.
					chk.setVisibility(View.VISIBLE);
					chk.setTag(talk.id);
					chk.setChecked(
						mSelectIds.contains(talk.id));
				}
				
				Date d = new Date(talk.date);
				
				String intimeStr = Utils.formatTime(context, d);
				// The position is saved because the neighbour lookups below move the shared
				// cursor. Columns 6, 9 and 2 are read as date, mode and sender id.
				int pos = cursor.getPosition();
				int oldMode = talk.mode; 
				int newMode = talk.mode;
				long oldDate = 0;
				long newDate = 0;
				String oldId = "";
				
				// For the first row there is no previous row, so oldDate stays 0, oldId stays
				// empty and oldMode keeps the talk's own mode.
				if( cursor.moveToPosition(pos -1) ) {
					oldDate = cursor.getLong(6);
					oldMode = cursor.getInt(9);
					oldId = cursor.getString(2);
				}
				
				// For the last row there is no next row, so newDate stays 0 and newMode keeps the
				// talk's own mode.
				if( cursor.moveToPosition(pos +1) ) {
					newDate = cursor.getLong(6);
					newMode = cursor.getInt(9);
				}
				
				Date old = new Date(oldDate);
				Date next = new Date(newDate);
				
				// A date header is shown on the first row and wherever the calendar day differs
				// from the previous row.
				if( pos == 0 || !Utils.isEqualDay(d, old) ) {
					view.findViewById(R.id.date_layout).setVisibility(View.VISIBLE);
					date.setText(Utils.formatDayWithToday(context, d));
				}
				else
					view.findViewById(R.id.date_layout).setVisibility(View.GONE);
				
				// Mode 3 is a system line. Spaces become non-breaking spaces so the text does not
				// wrap at them.
				if( talk.mode == 3 ) {
					view.findViewById(R.id.main_layout).setVisibility(View.GONE);
					view.findViewById(R.id.system_msg_layout).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.system_msg)).setText(
							talk.body.replace(" ", "\u00A0"));
				}
				else {
					view.findViewById(R.id.system_msg_layout).setVisibility(View.GONE);
					view.findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
					
					System.out.println("DeleteThreadTalkdActivity mode =====> " + talk.mode);

					if (talk.mode == 1) {
						ImageView indicator = (ImageView) view.findViewById(R.id.talk_inbox_gif_indicator);
						
						inboxLayout.setVisibility(View.VISIBLE);
						outboxLayout.setVisibility(View.GONE);
						// A recycled row may have been an outgoing row, so its GIF is stopped
						// before this incoming layout is shown.
						outbox_img_gif.stop();
						
						in_nonread.setOnClickListener(clickListener);
						in_nonread.setTag(talk);
						
						name.setText(talk.name);
						
						// Photo choice: the cached bitmap, else a placeholder picked by sender id
						// modulo the placeholder count (id 7 with 4 images gives index 3), else
						// the launcher icon for ADMIN_SOCO. A sender not found in threadUsers
						// keeps id 0 and gets index 0.
						if( photos.containsKey(talk.strId) )
							photo.setImageBitmap(photos.get(talk.strId));
						else if( !talk.strId.equals(Constant.ADMIN_SOCO) ) {
							User u;
							long senderId = 0;
							for( int i = 0; i < threadUsers.size(); i++ ) {
								u = threadUsers.get(i);
								if( u.userid.equals(talk.strId) ) {
									Log.d("SmartPortal", "DeleteThreadTalksActivity, bindView, u.userid:" + u.userid + ", u.id:" + u.id );
									senderId = u.id;
									break;
								}
							}
							photo.setImageResource(
									Constant.noProfileImgs[(int)(senderId % Constant.noProfileImgs.length)]);
						}
						else
							photo.setImageResource(R.mipmap.ic_launcher);

						// The height is reset to 38dp on every bind because an earlier bind of
						// this recycled view may have set it to 0.
						ViewGroup.LayoutParams params = photo.getLayoutParams();
						params.height = (int)Utils.convertDpToPixel(38, context);
						if( talk.strId.equals(oldId) 
								&& talk.mode == oldMode ) {
							// 같은 사람이 1분 이내에 보낸 자료이면 사진과 이름을 보여주지 않는다.
							if( !Utils.isEqualMinute(d, old) ) {
								photo.setVisibility(View.VISIBLE);
								name.setVisibility(View.VISIBLE);
							}
							else {
								// INVISIBLE together with a height of 0 removes the photo's
								// vertical space while leaving it in the layout.
								photo.setVisibility(View.INVISIBLE);
								name.setVisibility(View.GONE);
								params.height = 0;
							}
						}
						else {
							photo.setVisibility(View.VISIBLE);
							name.setVisibility(View.VISIBLE);
						}
						photo.requestLayout();
						
						photo.setOnClickListener(clickListener);
						photo.setTag(talk);
						// 다음 자료와 같은 분에 보낸 자료이면 TALK시간을 보여주지 않는다.
						if( Utils.isEqualMinute(d, next) 
								&& talk.mode == newMode ) {
							intime.setVisibility(View.GONE);
						}
						else {
							intime.setText(intimeStr);
							intime.setVisibility(View.VISIBLE);
						}
						
						indicator.setVisibility(View.GONE);
						System.out.println("DeleteThreadTalkdActivity inbox TYPE =====> " + talk.type);
						System.out.println("DeleteThreadTalkdActivity inbox path =====> " + talk.path);
						// Type 3 is an image. Paths containing "gif" or "emo" go to the GifView;
						// only "gif" shows the indicator, while "emo" keeps its space invisible.
						if (talk.type == 3) {
							inbox.setVisibility(View.GONE);
							
							if (talk.path.contains("gif")) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.VISIBLE);
								inbox_img.setVisibility(View.GONE);

								try {
									inbox_img_gif.setPlayCount(gifPlayCount);
									inbox_img_gif.setInputStream(new FileInputStream(talk.path));
									inbox_img_gif.setOnClickListener(clickListener);
									inbox_img_gif.setOnLongClickListener(longClickListener);
									inbox_img_gif.setTag(talk);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								indicator.setVisibility(View.VISIBLE);
							} else if (talk.path.contains("emo")) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.VISIBLE);
								inbox_img.setVisibility(View.GONE);

								try {
									inbox_img_gif.setPlayCount(gifPlayCount);
									inbox_img_gif.setInputStream(new FileInputStream(talk.path));
									inbox_img_gif.setOnClickListener(clickListener);
									inbox_img_gif.setOnLongClickListener(longClickListener);
									inbox_img_gif.setTag(talk);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								indicator.setVisibility(View.INVISIBLE);
							} else {
								// A recycled row may still hold a playing GIF, which would skip the
								// still image below.
								inbox_img_gif.stop();
							}

							// A GifView that is not playing, for a plain image or a GIF whose file
							// failed to open, falls back to the still ImageView.
							if (!inbox_img_gif.isPlaying()) {
								inbox_img_gif.stop();
								inbox_img_gif.setVisibility(View.GONE);
								inbox_img.setVisibility(View.VISIBLE);
								inbox_img.setOnClickListener(clickListener);
								inbox_img.setOnLongClickListener(longClickListener);
								inbox_img.setTag(talk);
								Bitmap bm = null;
								// A cached bitmap is used when present. Otherwise the placeholder
								// shows, and an existing file is decoded by smallBitmap and cached
								// under the talk id.
								if (talkImgs.indexOfKey(talk.id) > -1) {
									bm = talkImgs.get(talk.id);
									inbox_img.setImageBitmap(bm);
								} else {
									inbox_img.setImageResource(R.drawable.no_img);

									if (Utils.existFile(talk.path)) {
										bm = Utils.smallBitmap(talk.path, 2, 200);
										inbox_img.setImageBitmap(bm);
										System.out.println("file is exist ====> ");
										talkImgs.put(talk.id, bm);
									}

									indicator.setVisibility(View.GONE);
								}
								
								LayoutParams p = (LayoutParams) inbox_img.getLayoutParams();
	
								// Width is 45% of the screen and height follows the aspect ratio,
								// capped at MAX_IMG_HEIGHT with the width scaled down. For a
								// 1080x1920 screen and a 400x800 image: width 486, height 972 >
								// 960, so width becomes 960*486/972 = 480 and height 960.
								if( bm != null ) {
									p.width = (int) (Constant.screenWidth * 0.45f);
									p.height = (int) (p.width * (((float) bm.getHeight()) / bm.getWidth()));
	
									if (p.height > MAX_IMG_HEIGHT) {
										p.width = (int) ((float) MAX_IMG_HEIGHT * p.width / p.height);
										p.height = MAX_IMG_HEIGHT;
									}
								} else {
									// With no bitmap, the slot is a square 30% of the screen
									// width.
									p.width = p.height = (int) (Constant.screenWidth * 0.3f);
									indicator.setVisibility(View.GONE);
								}
								
								inbox_img.setLayoutParams(p);
							}
						} else if (talk.type == 4 ) {
							// *********************************
							// Talk File's Type is TALK_TYPE_MOV
							// *********************************
							System.out.println("DeleteThreadTalkdActivity inbox TALK_TYPE_MOV =====> " + talk.path);
							// video play marker
							Bitmap bmMark = BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.sel_img_mov);
							// video thumbnail
							Bitmap bm = ThumbnailUtils.createVideoThumbnail(talk.path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
							
							// Type 4 is a video. The play marker is drawn over its thumbnail,
							// while sizing below uses the unmarked thumbnail's dimensions.
							Bitmap marked = Utils.overlayMark(bm, bmMark);
							
							inbox.setVisibility(View.GONE);
							inbox_img_gif.stop();
							inbox_img_gif.setVisibility(View.GONE);
							inbox_img.setVisibility(View.VISIBLE);
							inbox_img.setOnClickListener(clickListener);
							inbox_img.setOnLongClickListener(longClickListener);
							inbox_img.setTag(talk);
							inbox_img.setImageBitmap(marked);
							
							LayoutParams p = (LayoutParams) inbox_img.getLayoutParams();
	
							if( bm != null ) {
								p.width = (int) (Constant.screenWidth * 0.45f);
								p.height = (int) (p.width * (((float) bm.getHeight()) / bm.getWidth()));
	
								if (p.height > MAX_IMG_HEIGHT) {
									p.width = (int) ((float) MAX_IMG_HEIGHT * p.width / p.height);
									p.height = MAX_IMG_HEIGHT;
								}
							} else {
								p.width = p.height = (int) (Constant.screenWidth * 0.3f);
								indicator.setVisibility(View.GONE);
							}
							
							inbox_img.setLayoutParams(p);
						} else {
							// Plain text: links are collected for the click callback, and
							// LinkMovementMethod is installed only if it is not already set and
							// links are clickable.
							inbox.setVisibility(View.VISIBLE);
							inbox_img.setVisibility(View.GONE);
							inbox_img_gif.stop();
							inbox_img_gif.setVisibility(View.GONE);
	
							inbox.setOnClickListener(clickListener);
							inbox.setOnLongClickListener(longClickListener);
							inbox.setTag(talk);
							inbox.setOnTextLinkClickListener(this);
							
							inbox.gatherLinksForText(talk.body.replace(" ", "\u00A0"));
							inbox.setLinkTextColor(Color.BLUE);
							MovementMethod m = inbox.getMovementMethod();
							if ((m == null)
									|| !(m instanceof LinkMovementMethod)) 
								if (inbox.getLinksClickable()) 
								     inbox.setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
					else if (talk.mode == 2) {
						// Outgoing rows hide the sender photo. Taps on the unread count and the
						// failed icon go to the same clickListener with the Talk as tag.
						ImageView indicator = (ImageView) view.findViewById(R.id.talk_outbox_gif_indicator);
						
						inboxLayout.setVisibility(View.GONE);
						outboxLayout.setVisibility(View.VISIBLE);
						inbox_img_gif.stop();
						photo.setVisibility(View.GONE);
						
						out_nonread.setOnClickListener(clickListener);
						out_nonread.setTag(talk);
						
						failed.setOnClickListener(clickListener);
						failed.setTag(talk);
						
						// As for incoming rows, the time is hidden when the next row has the same
						// mode and falls in the same minute.
						if( Utils.isEqualMinute(d, next) 
								&& talk.mode == newMode)
							outtime.setVisibility(View.GONE);
						else {
							outtime.setText(intimeStr);
							outtime.setVisibility(View.VISIBLE);
						}
						
						System.out.println("DeleteThreadTalkdActivity outbox TYPE =====> " + talk.type);
						System.out.println("DeleteThreadTalkdActivity outbox path =====> " + talk.path);

						indicator.setVisibility(View.GONE);
						
						// Same image and GIF handling as the incoming branch, using the outbox
						// views and indicator.
						if (talk.type == 3) {
							outbox.setVisibility(View.GONE);
							
							if (talk.path.contains("gif")) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.VISIBLE);
								outbox_img.setVisibility(View.GONE);

								try {
									outbox_img_gif.setPlayCount(gifPlayCount);
									outbox_img_gif.setInputStream(new FileInputStream(talk.path));
									outbox_img_gif.setOnClickListener(clickListener);
									outbox_img_gif.setOnLongClickListener(longClickListener);
									outbox_img_gif.setTag(talk);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								indicator.setVisibility(View.VISIBLE);
							} else if (talk.path.contains("emo")) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.VISIBLE);
								outbox_img.setVisibility(View.GONE);

								try {
									outbox_img_gif.setPlayCount(gifPlayCount);
									outbox_img_gif.setInputStream(new FileInputStream(talk.path));
									outbox_img_gif.setOnClickListener(clickListener);
									outbox_img_gif.setOnLongClickListener(longClickListener);
									outbox_img_gif.setTag(talk);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								indicator.setVisibility(View.INVISIBLE);
							} else {
								outbox_img_gif.stop();
							}

							if (!outbox_img_gif.isPlaying()) {
								outbox_img_gif.stop();
								outbox_img_gif.setVisibility(View.GONE);
								outbox_img.setVisibility(View.VISIBLE);
								outbox_img.setOnClickListener(clickListener);
								outbox_img.setOnLongClickListener(longClickListener);
								outbox_img.setTag(talk);
								Bitmap bm = null;
								if (talkImgs.indexOfKey(talk.id) > -1) {
									bm = talkImgs.get(talk.id);
									outbox_img.setImageBitmap(bm);
								} else {
									outbox_img.setImageResource(R.drawable.no_img);
									if (Utils.existFile(talk.path)) {
										bm = Utils.smallBitmap(talk.path, 2, 200);

										outbox_img.setImageBitmap(bm);
										talkImgs.put(talk.id, bm);
									} else {
										indicator.setVisibility(View.GONE);
									}
								}
								
								LayoutParams p = (LayoutParams) outbox_img.getLayoutParams();
	
								if( bm != null ) {
									p.width = (int) (Constant.screenWidth * 0.45f);
									p.height = (int) (p.width * (((float) bm.getHeight()) / bm.getWidth()));
	
									if (p.height > MAX_IMG_HEIGHT) {
										p.width = (int) ((float) MAX_IMG_HEIGHT
												* p.width / p.height);
										p.height = MAX_IMG_HEIGHT;
									}
								} else {
									p.width = p.height = (int) (Constant.screenWidth * 0.3f);
									indicator.setVisibility(View.GONE);
								}
								
								outbox_img.setLayoutParams(p);
							}
						} else if(talk.type == 4 ) {
							// *********************************
							// Talk File's Type is TALK_TYPE_MOV
							// *********************************
							// video play marker
							Bitmap bmMark = BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.sel_img_mov);
							
							// Unlike the incoming branch, the marked bitmap is also used for
							// sizing.
							Utils.Logging(talk.path);
							
							// video thumbnail
							Bitmap bm = Utils.overlayMark(
									ThumbnailUtils.createVideoThumbnail(talk.path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND),
									bmMark);
							
							outbox.setVisibility(View.GONE);
							outbox_img_gif.setVisibility(View.GONE);
							outbox_img.setVisibility(View.VISIBLE);
							outbox_img.setOnClickListener(clickListener);
							outbox_img.setOnLongClickListener(longClickListener);
							outbox_img.setTag(talk);
							outbox_img.setImageBitmap(bm);
							
							LayoutParams p = (LayoutParams) outbox_img.getLayoutParams();
	
							if( bm != null ) {
								p.width = (int) (Constant.screenWidth * 0.45f);
								p.height = (int) (p.width * (((float) bm.getHeight()) / bm.getWidth()));
	
								if (p.height > MAX_IMG_HEIGHT) {
									p.width = (int) ((float) MAX_IMG_HEIGHT
											* p.width / p.height);
									p.height = MAX_IMG_HEIGHT;
								}
							} else {
								p.width = p.height = (int) (Constant.screenWidth * 0.3f);
								indicator.setVisibility(View.GONE);
							}
							
							outbox_img.setLayoutParams(p);
						} else {
							outbox.setVisibility(View.VISIBLE);
							outbox_img.setVisibility(View.GONE);
							outbox_img_gif.stop();
							outbox_img_gif.setVisibility(View.GONE);
	
							outbox.setOnClickListener(clickListener);
							outbox.setOnLongClickListener(longClickListener);
							outbox.setTag(talk);
							outbox.setOnTextLinkClickListener(this);
							outbox.gatherLinksForText(talk.body.replace(" ", "\u00A0"));
							outbox.setLinkTextColor(Color.BLUE);
							MovementMethod m = outbox.getMovementMethod();
							if ((m == null)
									|| !(m instanceof LinkMovementMethod)) 
								if (outbox.getLinksClickable()) 
								     outbox.setMovementMethod(LinkMovementMethod.getInstance());
						}
						
						// For status 2 or 3, the send time is forced visible. In every status the
						// unread count is hidden when it is zero; the failed icon shows for status 3.
						if( talk.status == 3 
								|| talk.status == 2 ) {
							failed.setVisibility(talk.status == 3 ? View.VISIBLE : View.GONE);
							outtime.setVisibility(View.VISIBLE);
							out_nonread.setVisibility(View.VISIBLE);
							out_nonread.setText("" + talk.nonReadCnt);
							
							if( talk.nonReadCnt == 0 ) { 
								out_nonread.setVisibility(View.GONE);
								out_nonread.setText("" + talk.nonReadCnt);
							}
							else
								out_nonread.setVisibility(View.VISIBLE);
						}
						else {
							failed.setVisibility(View.GONE);
							out_nonread.setText("" + talk.nonReadCnt);
							if( talk.nonReadCnt == 0 ) { 
								out_nonread.setVisibility(View.GONE);
								out_nonread.setText("" + talk.nonReadCnt);
							}
							else
								out_nonread.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch(Exception e) {
				// Failures are only logged, so a bad row stays on screen as far as it was bound.
				Utils.Logging("e : " + e.toString());
			}
		}
	}
}
