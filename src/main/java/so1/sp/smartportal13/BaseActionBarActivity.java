/*
 * Base AppCompat activity that sends Client requests and shows a progress dialog only when a
 * response is slow. startSubmit creates the Client and a Handler on first use, starts the request
 * and posts a delayed message. The Handler shows the dialog when that message fires, and onSubmit
 * removes both the dialog and any pending message, so a reply within the delay never shows it.
 * Requests started through the ForFrag methods are passed on to a fragment found by tag. The class
 * also adds fragment-backed action bar tabs and a RefreshTask that runs work off the main thread
 * behind the same delayed progress.
 */
package so1.sp.smartportal13;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

public class BaseActionBarActivity extends AppCompatActivity
        implements Client.OnSubmitListener {
  public static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;
  final String TAG = Constant.TAG; // "SmartPortal";
  /**
   * Dialog ids go to showDialog and message codes to Message.what, which are separate namespaces,
   * so the matching values do not clash.
   */
  private static final int DLG_SUBMIT_PROGRESS = -100;
  private static final int DLG_PROGRESS = -101;
  private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
  private static final int MSG_SHOW_PROGRESS = -101;
  /**
   * android.R.id.content exists from API 11; older devices use the layout's own container id, and
   * tab fragments are placed in whichever one this picks.
   */
  static final int CONTENT_ID  = android.os.Build.VERSION.SDK_INT >= 11 ?
                                            android.R.id.content: R.id.action_bar_activity_content;
  private Client client;
  private Handler handler;
  /**
   * Set by the ForFrag methods and not cleared here, so later submits from this activity also
   * reach that fragment as long as it can be found.
   */
  String startSubmitFragmentTag;

  @Override
  public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    // The four-argument onCreateView that takes a parent view was added in API 11, so older
    // devices use the three-argument overload.
    if (Build.VERSION.SDK_INT >= 11) {        return super.onCreateView(parent, name, context, attrs);}
    else {                                    return super.onCreateView(name, context, attrs);        }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    if (id == DLG_SUBMIT_PROGRESS) {
      dialog = new ProgressDlg(this);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          stopSubmit();  // 진행중인 트랜잭션 취소.
        }
      });
      return dialog;
    }
    // The general progress dialog only calls onCanceled, which does nothing unless a subclass
    // overrides it.
    if (id == DLG_PROGRESS) {
      dialog = new ProgressDlg(this);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          onCanceled(); // 진행중인 어떤 동작 취소 처리.
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  private void initHandlerIfRequired() {
    if (handler != null)
      return;
    // Handler() binds to the looper of the thread that first calls this, so it must first run on
    // the main thread for showDialog to be valid.
    handler = new Handler() { // 프로그레스 다이얼로그를 띄우기 위함.
      public void handleMessage(Message msg) {
        if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
          showDialog(DLG_SUBMIT_PROGRESS);
        } else if (msg.what == MSG_SHOW_PROGRESS ) {
          showDialog(DLG_PROGRESS);
        }
      }
    };
  }

  private void initClientIfRequired() {
    if (client != null)
      return;
    // The Client gets the application context rather than this activity; its results still come
    // back here through the listener set next.
    client = new Client(getApplicationContext());
    client.setOnSubmitListener(this);
    initHandlerIfRequired();
  }

  /**
   * Lets a subclass supply its own Client; it is made to report to this activity, and the handler
   * is prepared so delayed progress still works.
   */
  protected void setClient(Client client) {
    if (this.client != null)
      this.client = null;
    this.client = client;
    this.client.setOnSubmitListener(this);
    initHandlerIfRequired();
  }

  /**
   * Only -1 suppresses the dialog. Any other delay shows it after that delay, so a delay of 2000
   * appears at 2 s.
   */
  void startSubmit(Client.Req req, int delay, boolean parallel) {
    initClientIfRequired();
    // A serial submit first cancels whatever serial request the client is running; parallel
    // submits leave running requests alone.
    if (!parallel)
      stopSubmit();
    // Without a connection a toast is shown and the method returns before anything is sent or any
    // progress message is posted.
    if (!Utils.isInternetConnected(BaseActionBarActivity.this)) {
      Toast.makeText(this, R.string.server_error,  Toast.LENGTH_SHORT)
          .show();
      return;
    }
    if (parallel)
      client.startSubmitParallel(req);
    else
      client.startSubmit(req);
    // If onSubmit arrives within the delay, removeMessages drops this message and the dialog
    // never appears.
    if (delay != -1) {
      handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS, delay);
    }
  }

  /**
   * consider MSG_SHOW_SUBMIT_PROGRESS. client 는 요청에 대해 응답이 느릴 경우에만
   * 프로그레스 다이얼로그를 띄워준다.
   */
  public void startSubmit(Client.Req req) {
    startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
  }

  /**
   * not consider MSG_SHOW_SUBMIT_PROGRESS. 요청에 대한 응답 시간과 상관없이 프로그레스 다이얼로그를
   * 띄우지 않는다.
   */
  public void startSubmitWithoutProgress(Client.Req req) {
    startSubmit(req, -1, false);
  }

  /**
   * consider MSG_SHOW_SUBMIT_PROGRESS. 병렬 요청이 가능.
   */
  public void startSubmitParallel(Client.Req req) {
    startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, true);
  }

  /**
   * 프로그레스 다이얼로그 없이 병렬 요청이 가능.
   */
  public void startSubmitParallelWithoutProgress(Client.Req req) {
    startSubmit(req, -1, true);
  }


  /**
   * The ForFrag variants record the fragment tag before submitting so that onSubmit can route the
   * result; the variants without a delay pass -1 and never show the dialog.
   */
  public void startSubmitWithoutProgressForFrag(String fragTag, Client.Req req ) {
    this.startSubmitFragmentTag = fragTag;
    startSubmit(req, -1, false);
  }

  public void startSubmitForFrag(String fragTag, Client.Req req, int delay) {
    this.startSubmitFragmentTag = fragTag;
    startSubmit(req, delay, false);
  }

  public void startSubmitParallelWithoutProgressForFrag(String fragTag, Client.Req req ) {
    this.startSubmitFragmentTag = fragTag;
    startSubmit(req, -1, true);
  }

  public void startSubmitParallelForFrag(String fragTag, Client.Req req, int delay) {
    this.startSubmitFragmentTag = fragTag;
    startSubmit(req, delay, true);
  }

  /**
   * Assumes a client exists; startSubmit creates one before calling this, and the cancel listener
   * runs only on a dialog shown after a submit.
   */
  public void stopSubmit() {
    client.stopSubmit();
  }

  public void stopSubmitParallel() {
    // The null check lets this be called before any request was started.
    if ( client != null)
      client.stopSubmitParallel();
  }

  @Override
  public void onSubmit(Client.Req req, Client.Res res) {
    // The fragment gets the result before the dialog is removed; if no fragment has that tag any
    // more, the result is not forwarded.
    if (startSubmitFragmentTag != null) {
      BaseFragment frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(startSubmitFragmentTag);
      if (frag != null)
        frag.onSubmit(req, res);
    }
    // removeDialog discards the managed dialog, so the next showDialog builds a fresh one through
    // onCreateDialog.
    removeDialog(DLG_SUBMIT_PROGRESS);
    handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
  }

  /**
   * Uses the same delayed scheme for work that is not a request: hideProgress within 500 ms
   * removes the pending message so no dialog appears; after that, it removes the dialog already
   * shown.
   */
  public void showProgress() {
    initHandlerIfRequired();
    handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_PROGESS_DELAY_IN_MS);
  }

  public void hideProgress() {
    removeDialog(DLG_PROGRESS);
    handler.removeMessages(MSG_SHOW_PROGRESS);
  }

  /**
   * Layout used for every tab's custom view; subclasses can override it.
   */
  protected int getTabResId() { return R.layout.actionbar_tab; }

  public void addTab(Class<?> cls, int labelId, int drawableId, boolean selected) {
    ActionBar actionBar = getSupportActionBar();
    // The first added tab switches the bar to tab navigation; later calls find it already set.
    if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }
    ActionBar.Tab tab = actionBar.newTab();
    tab.setCustomView(getTabResId());
    View v = tab.getCustomView();
    // Passing -1 for either id leaves that part of the tab layout as inflated.
    if (drawableId != -1)  Utils.setLayoutIcon(v, drawableId);
    if (labelId != -1)   Utils.setLayoutText(v, labelId);
    // The class name serves as the fragment tag and as the name passed to Fragment.instantiate, so
    // two tabs of the same class would share one fragment.
    tab.setTag(cls.getName());
    tab.setTabListener(new ActionBar.TabListener() {
      // Holds this tab's fragment between selection and unselection so it can be detached.
      Fragment frag;
      @Override
      public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        String name = (String) tab.getTag();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
        // Example: the first selection of a tab for class a.B instantiates a.B and replaces the
        // content with tag "a.B"; after another tab detaches it, selecting again finds it by tag
        // and reattaches the same instance.
        if (fragment == null) {
          frag  = Fragment.instantiate(BaseActionBarActivity.this, name);
          ft.replace(CONTENT_ID, frag, name);
        } else {
          frag = fragment;
          if (frag.isDetached()) {
            ft.attach(frag);
          }
        }
      }

      @Override
      public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        if (frag != null) {
          // Detaching instead of removing keeps the fragment in the manager, so findFragmentByTag
          // still finds it on the next selection.
          ft.detach(frag);
        }
      }

      @Override
      public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
      }
    });
    // With selected true the bar selects this tab right away, which calls onTabSelected and shows
    // its fragment.
    actionBar.addTab(tab, selected);
  }

  /**
   * Background Action, Front Action 처리에 드는 동작에 따라 적용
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
      // Runs on the main thread before doInBackground, so the delayed progress message is posted
      // from there.
      showProgress();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Runs on a background thread, so the action must not touch views.
      action.run(); // background action
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // A supplied postAction replaces hideProgress, so it must call hideProgress itself;
      // otherwise the pending message still shows the dialog and nothing removes it.
      if (postAction != null)
        postAction.run(); // front action
      else
        hideProgress();
    }
  }

  /**
   * 메시지가 없는 프로그레스 다이얼로그.
   */
  protected static class ProgressDlg extends Dialog {
    public ProgressDlg(Context context) {
      super(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
      requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
      // A color value of 0 is fully transparent, so only the content of dialog_progress is
      // visible, without the usual dialog frame.
      getWindow().setBackgroundDrawable(new ColorDrawable(0));
      setContentView(R.layout.dialog_progress);
    }
  }

  /**
   * 프로그레스 다이얼로그가 취소될 때 호출된다. 추가 동작할 것이 있으면 재정의한다.
   */
  protected void onCanceled() {}    // do nothing.

}
