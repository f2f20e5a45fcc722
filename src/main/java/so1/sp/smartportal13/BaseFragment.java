package so1.sp.smartportal13;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * A fragment of BaseActionBarActivity. Its requests go out through that activity under this
 * fragment's tag, and the activity hands each answer back to onSubmit. Every helper does nothing
 * once the fragment has no activity.
 */
public class BaseFragment extends Fragment {

    BaseActionBarActivity host() {
        return (BaseActionBarActivity) getActivity();
    }

    /**
     * Does nothing by default; a fragment that sends requests overrides it.
     */
    public void onSubmit(Client.Req req, Client.Res res) {
    }

    public void startSubmitWithoutProgress(Client.Req req) {
        if (host() != null) host().startSubmitWithoutProgressForFrag(getTag(), req);
    }

    public void startSubmitParallelWithoutProgress(Client.Req req) {
        if (host() != null) host().startSubmitParallelWithoutProgressForFrag(getTag(), req);
    }

    public void stopSubmitParallel() {
        if (host() != null) host().stopSubmitParallel();
    }

    public void showProgress() {
        if (host() != null) host().showProgress();
    }

    public void hideProgress() {
        if (host() != null) host().hideProgress();
    }

    /**
     * action runs off the UI thread with the progress dialog up. postAction then runs on the UI
     * thread and must hide the progress itself; without one the progress is hidden here.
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
        protected Void doInBackground(Void... params) {
            action.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (postAction != null)
                postAction.run();
            else
                hideProgress();
        }
    }
}
