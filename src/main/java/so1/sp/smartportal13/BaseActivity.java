/*
 * Plain-Activity version of the action bar base class. It creates a Client and a Handler on first
 * use, starts requests and shows a progress dialog through a delayed message that onSubmit or
 * hideProgress cancels if the work ends first. Most steps are logged at error level under TAG. It
 * has no fragment routing and no tabs. Its progress dialog is an inner class so it can log with
 * the activity's TAG.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

public class BaseActivity extends Activity implements
  Client.OnSubmitListener {
  String TAG = "smartportal";
  static final int DEFAULT_PROGESS_DELAY_IN_MS = 500;
  private static final int DLG_SUBMIT_PROGRESS = -100;
  private static final int DLG_PROGRESS = -101;
  private static final int MSG_SHOW_SUBMIT_PROGRESS = -100;
  private static final int MSG_SHOW_PROGRESS = -101;
  private Client client;
  private Handler handler;

  /**
   * Only logs the request code and the references of the two arrays; nothing here acts on the
   * grant results, so subclasses that request permissions must override this.
   */
  @Override public  void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults){
    Log.e(TAG,  "BaseAct\tonRequestPermissionsResult\trequestCode\t\t"  + requestCode );
    Log.e(TAG,  "BaseAct\tonRequestPermissionsResult\tpermission\t\t"  + permission );
    Log.e(TAG,  "BaseAct\tonRequestPermissionsResult\tgrantResults\t"  + grantResults );
  }

  /**
   * Not an Activity callback; it logs and always returns null.
   */
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

    Log.e(TAG,  "BaseAct\tshouldInterceptRequest");
    return null ;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Log.e(TAG, "onCreateDialog    " );
    Dialog dialog;
    if (id == DLG_SUBMIT_PROGRESS) {
      Log.e(TAG, "id DLG_SUBMIT_PROGRESS" );
      dialog = new ProgressDlg(this);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Log.e(TAG, "CreateDialog   Cancel" );
          stopSubmit();  // 진행중인 트랜잭션 취소.
        }
      });
      return dialog;
    }
    if (id == DLG_PROGRESS) {
      Log.e(TAG, "id DLG_PROGRESS" );
      dialog = new ProgressDlg(this);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Log.e(TAG, "onCreateDialog  Cancel   " );
          onCanceled(); // 진행중인 어떤 동작 취소 처리.
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  private void initHandlerIfRequired() {
    Log.e(TAG, "baseAct      initHandlerIfRequired"  );
    if (handler != null)
      return;
    // Exceptions from showDialog are logged and dropped, so a message that fires when the dialog
    // cannot be shown does not crash the app.
    handler = new Handler() { // 프로그레스 다이얼로그를 띄우기 위함.
      public void handleMessage(Message msg) {
        try {
          if (msg.what == MSG_SHOW_SUBMIT_PROGRESS) {
          showDialog(DLG_SUBMIT_PROGRESS);
          } else if (msg.what == MSG_SHOW_PROGRESS) {
          showDialog(DLG_PROGRESS);
          }
        } catch (Exception e) {
          Log.e(TAG, "baseAct Exception  e   "  + e  );
        }
      }
    };
  }

  private void initClientIfRequired() {
    Log.e(TAG, "baseAct      initClientIfRequired"  );
    if (client != null)
      return;
    // The Client gets the application context; replies reach this activity through the listener
    // set next.
    client = new Client(getApplicationContext());
    client.setOnSubmitListener(this);
    initHandlerIfRequired();
  }

  void startSubmit(Client.Req req, int delay, boolean parallel) {
    Log.e(TAG, "baseAct ===========>     startSubmit param 3 "  );
    initClientIfRequired();
    // A serial submit first cancels the client's running serial request; parallel submits leave it
    // alone.
    if (!parallel)
      stopSubmit();
    // Without a connection a toast is shown and the method returns before sending anything or
    // posting a progress message.
    if (!Utils.isInternetConnected(this)) {
      Toast.makeText(this, R.string.server_error,  Toast.LENGTH_SHORT)
          .show();
      return;
    }
    Log.e(TAG, "BaseAct, startSubmit, this:" + this + ", client:" + client );
    // req.getUrl() is evaluated for this log line, so req must be non-null by this point.
    Log.e(TAG, "BaseAct, req Url\t\t" + req.getUrl() );

    if (parallel)
      client.startSubmitParallel(req);
    else
      client.startSubmit(req);
    // A delay of -1 skips scheduling the dialog entirely.
    if (delay != -1) {
      handler.sendEmptyMessageDelayed(MSG_SHOW_SUBMIT_PROGRESS,
        DEFAULT_PROGESS_DELAY_IN_MS);
    }

  }

  /**
   * consider MSG_SHOW_SUBMIT_PROGRESS. client 는 요청에 대해 응답이 느릴 경우에만
   * 프로그레스 다이얼로그를 띄워준다.
   */
  public void startSubmit(Client.Req req) {
    Log.e(TAG, "baseAct ===========>     startSubmit param 1"  );
    startSubmit(req, DEFAULT_PROGESS_DELAY_IN_MS, false);
  }

  /**
   * not consider MSG_SHOW_SUBMIT_PROGRESS. 요청에 대한 응답 시간과 상관없이 프로그레스 다이얼로그를
   * 띄우지 않는다.
   */
  public void startSubmitWithoutProgress(Client.Req req) {
    Log.e(TAG, "baseAct =======> startSubmitWithoutProgress "  );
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

  public void stopSubmit() {
    Log.e(TAG, "BaseAct, stopSubmit, this:" + this + ", client:" + client );
    // Assumes a client exists; startSubmit creates one before calling this.
    client.stopSubmit();
  }

  public void stopSubmitParallel() {
    Log.e(TAG, "BaseAct, stopSubmit, this:" + this + ", client:" + client );
    // The null check lets this be called before any request was started.
    if (client != null)
      client.stopSubmitParallel();
  }

  @Override
  public void onSubmit(Client.Req req, Client.Res res) {
    Log.e(TAG, "BaseAct, onSubmit, this:" + this + ", client:" + client );
    // Subclasses that override onSubmit must call super; otherwise the dialog and the pending show
    // message remain.
    removeDialog(DLG_SUBMIT_PROGRESS);
    handler.removeMessages(MSG_SHOW_SUBMIT_PROGRESS);
  }

  /**
   * Example: if hideProgress runs within 500 ms, the pending message is removed and no dialog
   * appears; later, hideProgress removes the dialog already shown.
   */
  public void showProgress() {
    Log.e(TAG, "BaseAct, showProgress"  );
    initHandlerIfRequired();
    handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS,
      DEFAULT_PROGESS_DELAY_IN_MS);
  }

  public void hideProgress() {
    Log.e(TAG, "BaseAct, hideProgress"  );
    removeDialog(DLG_PROGRESS);
    handler.removeMessages(MSG_SHOW_PROGRESS);
  }

  protected class ProgressDlg extends Dialog {
    public ProgressDlg(Context context) {
      super(context);
      Log.e(TAG, " baseAct ProgressDlg   Constructor" );
    }

    protected void onCreate(Bundle savedInstanceState) {
      requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
      // A color value of 0 is fully transparent, so only the dialog_progress content shows,
      // without a frame.
      getWindow().setBackgroundDrawable(new ColorDrawable(0));
      setContentView(R.layout.dialog_progress);
      Log.e(TAG, " baseAct ProgressDialog   Oncreate" );
    }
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
      Log.e(TAG, "BaseAct, RefreshTask\t Action\t\t"   + action);
      Log.e(TAG, "BaseAct, RefreshTask\t postAction\t\t"   + postAction);
    }

    @Override
    protected void onPreExecute() {
      showProgress();
    }

    @Override
    protected Void doInBackground(Void... params) {
      action.run(); // background action
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // A supplied postAction replaces hideProgress, so it must hide the progress itself or the
      // delayed dialog appears and stays.
      if (postAction != null)
        postAction.run(); // front action
      else
        hideProgress();
    }
  }

  // 프로그레스 다이얼로그가 취소될 때 호출된다. 추가 동작할 것이 있으면 재정의한다.
  protected void onCanceled() {}
}
