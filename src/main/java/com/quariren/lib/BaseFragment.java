package com.quariren.lib;

import android.support.v4.app.Fragment;

import com.quariren.lib.AbClient.Req;
import com.quariren.lib.AbClient.Res;

/**
 * A fragment of BaseActionBarActivity. The activity hands it the answers to the requests it sent
 * under this fragment's tag.
 */
public class BaseFragment extends Fragment {
	/**
	 * Does nothing by default; a fragment that sends requests overrides it.
	 */
	public void onSubmit(Req req, Res res) {
	}
}
