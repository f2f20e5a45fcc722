package so1.sp.smartportal13.talk;

import android.os.Bundle;

import so1.sp.smartportal13.BaseFragment;

/**
 * Base of the talk tabs: the chat store is at hand from onCreate on, each tab brings its own
 * options menu, and updateView reloads the tab from the store.
 */
public abstract class BaseTalkFragment extends BaseFragment {
    TalkDatabaseHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = TalkDatabaseHelper.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    abstract void updateView();
}
