package so1.sp.smartportal13;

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
     * The host's RefreshTask: action runs off the UI thread with the progress dialog up, then
     * postAction on the UI thread, which must hide the progress itself; without one it is hidden.
     */
    public class RefreshTask extends BaseActionBarActivity.RefreshTask {
        public RefreshTask(Runnable action, Runnable postAction) {
            host().super(action, postAction);
        }
    }
}
