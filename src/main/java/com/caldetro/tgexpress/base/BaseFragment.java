/*
 * Gives tab fragments a typed handle to their host activity, captured when the fragment attaches,
 * plus a Back hook that subclasses may override.
 */
package com.caldetro.tgexpress.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the tab fragments. mActivity is the hosting AppMainTabActivity, used to push and pop
 * fragments on the tab stacks; it stays null when the host is a plain FragmentActivity.
 */
public class BaseFragment extends Fragment {

    protected AppMainTabActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves mActivity null, so subclasses that call popFragments depend on
        // being hosted by the tab activity.
        if (activity instanceof AppMainTabActivity) {
            mActivity = (AppMainTabActivity) activity;
        }
    }

    /**
     * Called by a host that forwards the Back key. Nothing to do by default.
     */
    public void onBackPressed() {
    }
}
