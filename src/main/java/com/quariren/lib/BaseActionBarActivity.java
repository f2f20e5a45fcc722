/*
 * Base activity that runs AbClient requests and shows a delayed progress dialog while they are
 * pending. The startSubmit variants create the client on first use, check connectivity, start a
 * serial or parallel request, and post a delayed message that shows the dialog. onSubmit is called
 * by the client for each result or cancellation; it forwards the result to a fragment chosen by
 * tag, removes the dialog and drops any pending show message, so quick requests never show it. A
 * second dialog, driven by showProgress and hideProgress, covers other background work such as
 * RefreshTask. addTab builds action bar tabs that create, attach and detach fragments by class
 * name.
 */
package com.quariren.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.quariren.lib.AbClient.OnSubmitListener;
import com.quariren.lib.AbClient.Req;
import com.quariren.lib.AbClient.Res;

public class BaseActionBarActivity extends AppCompatActivity implements OnSubmitListener{
	
	final String TAG = Constant.TAG;
	
	/**
	 * From API 11 fragments go into the platform content view; older versions use the layout's own
	 * container id.
	 */
	static final int CONTENT_ID = Build.VERSION.SDK_INT >= 11 ? android.R.id.content : R.id.action_bar_activity_content;
	
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		// Below API 11 the parent-aware overload is not used, and the three-argument version is
		// called instead.
		if(Build.VERSION.SDK_INT >= 11)
			return super.onCreateView(parent, name, context, attrs);
		return super.onCreateView(name, context, attrs);
	}
	
	public static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;

	/**
	 * handleMessage maps each message code to the dialog id with the same value.
	 */
	private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
	private static final int MSG_SHOW_PROGRESS = -101;

	private static final int DLG_SUBMIT_PROGRESS = -100;
	private static final int DLG_PROGRESS = -101;
	
	protected static class ProgressDlg extends Dialog {
		public ProgressDlg(Context context) {
			super(context);			
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.dialog_progress);
		}		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Cancelling the submit dialog, for example with the back key, stops the serial request,
		// which triggers an ERR_CANCEL callback. Cancelling the general dialog only calls the
		// onCanceled hook.
		switch(id) {
		case DLG_SUBMIT_PROGRESS:
			ProgressDlg progdlg = new ProgressDlg(this);
			progdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					stopSubmit();
				}
			});
			return progdlg;
			
		case DLG_PROGRESS:
			ProgressDlg pdlg = new ProgressDlg(this);
			pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					onCanceled();
				}
			});
			return pdlg;
		}
		
		return super.onCreateDialog(id);
	}

	private Handler handler;
	private void initHandlerIfRequired() {
		if(handler != null)
			return;
		
		// Bound to the thread that first calls this, and only used to show the two dialogs after a
		// delay.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == MSG_SHOW_SUBMIT_PROGRESS)
					showDialog(DLG_SUBMIT_PROGRESS);
				else if(msg.what == MSG_SHOW_PROGRESS)
					showDialog(DLG_PROGRESS);
			}
		};
	}

	private AbClient client;
	private void initClientIfRequired() {
		if(client != null)
			return;
		
		client = new AbClient(getApplicationContext());
		client.setOnSubmitListener(this);
		
		initHandlerIfRequired();
	}
	
	/**
	 * Replaces any current client and registers this activity as its listener.
	 */
	protected void setClient(AbClient client) {
		if(this.client != null)
			this.client = null;
		this.client = client;
		this.client.setOnSubmitListener(this);
		
		initHandlerIfRequired();
	}
	
	/**
	 * Set by the ForFrag variants and never cleared here, so later submissions keep forwarding to
	 * the same tag.
	 */
	String startSubmitFragmentTag;
	
	/**
	 * A serial submit cancels the previous one even when offline. When offline nothing starts.
	 * A delayInMs of -1 shows no dialog; otherwise the dialog is scheduled after delayInMs.
	 */
	void startSubmit(Req req, int delayInMs, boolean isParallel) {
		initClientIfRequired();
		if(!isParallel)
			stopSubmit();

		if(!Utils.isInternetConnected(this)) {
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(isParallel)
			client.startSubmitParallel(req);
		else
			client.startSubmit(req);

		// With the default 500 ms, a request that finishes within 500 ms removes this message in
		// onSubmit before the dialog can appear.
		if(delayInMs != -1)
			handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS, delayInMs);
	}
	
	public void startSubmit(Req req) {
		startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
	}
	
	public void startSubmitWithoutProgress(Req req) {
		startSubmit(req, -1, false);
	}
	
	public void startSubmitParallel(Req req) {
		startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, true);
	}
	
	public void startSubmitParallelWithoutProgress(Req req) {
		startSubmit(req, -1, true);
	}
	
	public void startSubmitWithoutProgressForFrag(String fragTag, Req req) {
		startSubmitFragmentTag = fragTag;
		startSubmit(req, -1, false);
	}
	
	public void startSubmitForFrag(String fragTag, Req req, int delayInMs) {
		startSubmitFragmentTag = fragTag;
		startSubmit(req, delayInMs, false);
	}
	
	public void startSubmitParallelWithoutProgressForFrag(String fragTag, Req req) {
		startSubmitFragmentTag = fragTag;
		startSubmit(req, -1, true);
	}
	
	public void startSubmitParallelForFrag(String fragTag, Req req, int delayInMs) {
		startSubmitFragmentTag = fragTag;
		startSubmit(req, delayInMs, true);
	}
	
	public void stopSubmit() {
		client.stopSubmit();
	}
	
	public void stopSubmitParallel() {
		if(client != null)
			client.stopSubmitParallel();
	}
	
	@Override
	public void onSubmit(Req req, Res res) {
		if(startSubmitFragmentTag != null) {
			FragmentManager fm = getSupportFragmentManager();
			// The fragment found under the tag must be a BaseFragment, or the cast throws.
			BaseFragment frag = (BaseFragment)fm.findFragmentByTag(startSubmitFragmentTag);
			if(frag != null)
				frag.onSubmit(req, res);
		}
		
		// One dialog serves every request, so any request that finishes hides it, even while
		// others are still pending.
		removeDialog(DLG_SUBMIT_PROGRESS);
		handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
	}

	public void showProgress() {
		initHandlerIfRequired();
		handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
	}
	
	public void hideProgress() {
		removeDialog(DLG_PROGRESS);
		handler.removeMessages(MSG_SHOW_PROGRESS);
	}
	
	/**
	 * Runs action off the main thread with the general progress dialog. When a postAction is given
	 * it replaces hideProgress, so it must hide the progress itself.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {
		
		Runnable action;
		Runnable postAction;
		
		public RefreshTask(Runnable action, Runnable postAction) {
			this.action = action;
			this.postAction = postAction;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			action.run();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(postAction != null)
				postAction.run();
			else
				hideProgress();
		}
	}
	
	protected 
	int getTabResId() {
		return R.layout.actionbar_tab;
	}
	/**
	 * Pass -1 to skip the icon or the text. The class name serves both as the tab tag and as the
	 * fragment tag and class to instantiate.
	 */
	public void addTab(final Class<?> cls, int tabTextResId, int tabIconResId, boolean setAsCurrent) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		ActionBar.Tab tab = actionBar.newTab();
		
		tab.setCustomView(getTabResId());
		View view = tab.getCustomView();
		if (tabIconResId != -1) {
			Utils.setLayoutIcon(view, tabIconResId);
		}
		if (tabTextResId != -1) {
			Utils.setLayoutText(view, tabTextResId);
		}
		
		tab.setTag(cls.getName());
		tab.setTabListener(new ActionBar.TabListener() {
			
			// Remembers the fragment shown for this tab, so the tab can detach it when unselected.
			Fragment frag;
			
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				if (frag != null)
					ft.detach(frag);
			}
			
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				final String fragName = (String)tab.getTag();
				FragmentManager fm = getSupportFragmentManager();
				frag = fm.findFragmentByTag(fragName);
				// The first selection creates the fragment and replaces the content with it. Later
				// selections reattach the detached instance.
				if (frag == null) {
					frag = Fragment.instantiate(BaseActionBarActivity.this, fragName);
					ft.replace(CONTENT_ID, frag, fragName);
					
				} else if (frag.isDetached()) {
					ft.attach(frag);
				}
			}
			
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
		});
		
		actionBar.addTab(tab, setAsCurrent);
	}
	
	/**
	 * Empty by default; called when the general progress dialog is cancelled.
	 */
	protected void onCanceled() {
		
	}
}
