/*
 * Hosts the live section: a toolbar with a search button, a sign-in prompt, and a tab pager
 * holding two HostListFragment pages, hot (type 1) first and followed (type 0) second. onResume
 * checks the session each time and shows either the sign-in prompt or the tab content. When this
 * fragment becomes visible, it passes that to every child fragment so each tab can decide whether
 * to reload.
 */
package com.ixdelin.mobile.module.live.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.adapter.TabFragmentAdapter;
import com.ixdelin.mobile.module.common.fragments.BaseFragment;
import com.ixdelin.mobile.module.common.utils.NavigationHelper;
import com.ixdelin.mobile.module.common.utils.TitleHelper;
import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.activities.SearchActivity;

import java.util.List;

public class LiveFragment extends BaseFragment {

    private TabLayout tabLayout;
    private TabFragmentAdapter tabAdapter;
    private ViewPager viewPager;

    private View signInLayout;
    private LinearLayout contentLayout;

    private Toolbar toolbar;

    private Context context;
    private String userId;

    private void initViews(View rootView) {

        context = getContext();

        userId = UserSession.getInstance().getUserId(context);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        TitleHelper.setTitle(context, title, R.bool.hidden_nav_title_live,
                R.string.activity_main_tab_live, R.string.activity_main_nav_live);

        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_fragment);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.container);

        signInLayout = rootView.findViewById(R.id.sign_in_layout);
        signInLayout.findViewById(R.id.do_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the sign-in flow. When this fragment resumes, onResume re-checks the
                // session and swaps the prompt for the tabs.
                NavigationHelper.startSignIn(getActivity());
            }
        });

        // Uses the child fragment manager so the two list fragments belong to this fragment. The
        // order they are added here is the order of the pages.
        tabAdapter = new TabFragmentAdapter(getChildFragmentManager());
        tabAdapter.addFragment(HostListFragment.newInstance(1), getString(R.string.mlive_tab_title_hot));
        tabAdapter.addFragment(HostListFragment.newInstance(0), getString(R.string.mlive_tab_title_attation));
        viewPager.setAdapter(tabAdapter);

        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // Only becoming visible is forwarded, and hiding is not passed on. Each child is cast to
        // BaseFragment, so every fragment in the child manager must extend it.
        if (isVisibleToUser) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // getFragments can return null or an empty list before the pager has added its pages.
            if (fragments == null || fragments.isEmpty())
                return;
            for (Fragment fragment : fragments) {
                ((BaseFragment) fragment).setVisibleToUser(isVisibleToUser);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mlive_fragment_live, container, false);

        // This setup runs on every view creation, so a new adapter and two new tab fragments are
        // built each time the view is recreated.
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        userId = UserSession.getInstance().getUserId(context);
        // An empty user id or a session that needs sign-in shows the prompt and hides the tabs;
        // any other case shows the tabs. Each HostListFragment also re-checks the session in its
        // own onResume.
        if(TextUtils.isEmpty(userId)||UserSession.getInstance().needsSignIn(context)){
            signInLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }else{
            signInLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }
}
