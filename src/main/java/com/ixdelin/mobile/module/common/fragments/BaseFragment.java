package com.ixdelin.mobile.module.common.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the module's fragments: the hosting screen tells it when it is shown to the user
 * (setVisibleToUser), and subclasses refresh their data the first time they are shown.
 */
public class BaseFragment extends Fragment {

    /** True until the fragment has refreshed its data for the first time. */
    protected boolean needRefresh = true;

    /** Whether the hosting screen currently shows this fragment to the user. */
    protected boolean visibleToUser;

    public void setVisibleToUser(boolean isVisibleToUser) {
        // Only records the flag; subclasses decide when to refresh.
        visibleToUser = isVisibleToUser;
    }

    /** Attached to an activity that is not finishing, so it may still touch its views or toast. */
    public boolean isActive() {
        // getActivity is null once the fragment is detached, so it is checked before isFinishing.
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }
}
