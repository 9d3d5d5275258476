/*
 * Shows one tab of live hosts as a paged list with pull-to-refresh, fetching ten at a time from
 * LiveApiClient and loading the next page when the user scrolls the footer into view and stops.
 * liveTabType is read from the arguments in onCreateView and chooses the followed list (0) or the
 * hot list (1). Every request finishes in hostCallback, which uses loadingMore to decide whether
 * to replace the list or append to it. Loading runs only when a user id is known, and onResume
 * re-reads the session so that signing in refreshes the list.
 */
package com.ixdelin.mobile.module.live.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.fragments.BaseFragment;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.LiveListAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.ArrayList;
import java.util.List;

public class HostListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    private LiveListAdapter adapter;
    /**
     * Offset of the next page. It is set to hosts.size() before each request and after each
     * successful one.
     */
    private int loadedCount;
    /**
     * Total reported by the server in the last response. Load-more runs only while hosts.size() is
     * below it.
     */
    private int totalCount;
    /**
     * True from a scroll-triggered request until its response arrives. It tells hostCallback to
     * append instead of clearing, and it blocks a second load-more meanwhile.
     */
    private boolean loadingMore;

    private int liveTabType;
    private String userId;

    private Context context;

    private Handler handler = new Handler();
    private ProgressBar progressBar;

    private int visibleCount;
    /**
     * Limits the end-of-list toast to once per fragment instance, because nothing here sets it
     * back to false.
     */
    private boolean noMoreShown;

    private List<Host> hosts;
    private ListView listView;
    private TextView emptyView;
    /**
     * Shows the refresh spinner. It is posted with a 200 ms delay and cancelled by every
     * completion path, so a fast response never flashes the spinner.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(true);
        }
    };

    public static HostListFragment newInstance(int liveTabType) {
        Bundle args = new Bundle();
        args.putInt("live_tab_type", liveTabType);
        HostListFragment fragment = new HostListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by both list endpoints and by both refresh and paging. Both paths hide the progress
     * bar, cancel the pending spinner post and stop refreshing.
     */
    LiveApiClient.ResultCallback<MaxResponse<Host>> hostCallback = new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
        @Override
        public void onSuccess(MaxResponse<Host> result) {
            if (result != null) {
                // Stored even when the result list is missing, so the load-more check always
                // compares against the latest total.
                totalCount = result.getCount();
            }
            if (result != null && result.getResults() != null && result.getCount() > 0) {
                // A first load or refresh replaces the list, while a page request keeps it and
                // only clears the flag. For example, with 10 hosts shown and loadingMore true, 10
                // more results bring hosts.size() to 20.
                if (!loadingMore) {
                    hosts.clear();
                } else {
                    loadingMore = false;
                }
                // 关注进来的，加入全部是已关注的标记
                if (liveTabType == 0) {
                    for (Host host : result.getResults()) {
                        host.setCare(true);
                    }
                }
                hosts.addAll(result.getResults());
                loadedCount = hosts.size();
                adapter.notifyDataSetChanged();
                if(hosts.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
            handler.removeCallbacks(refreshRunnable);
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onError(Throwable e) {
            loadingMore = false;
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            handler.removeCallbacks(refreshRunnable);
            refreshLayout.setRefreshing(false);
            if (isActive()) {
                LogUtil.showToast(context, R.string.toast_get_host_error);
            }
        }
    };

    /**
     * 获取 主播 数据
     */
    private void loadHosts() {

        // With no signed-in user no request is sent, and the progress bar and spinner are cleared
        // here so they don't stay up.
        if (TextUtils.isEmpty(userId)) {
            progressBar.setVisibility(View.GONE);
            handler.removeCallbacks(refreshRunnable);
            refreshLayout.setRefreshing(false);
            return;
        }
        // The offset equals the number of hosts already held and the page size is 10, so with 20
        // hosts loaded the request starts at item 20. Any tab type other than 0 or 1 sends
        // nothing.
        loadedCount = hosts.size();
        if (liveTabType == 0) {
            // 关注
            LiveApiClient.getInstance().getAttentionHostList(loadedCount, 10, hostCallback);
        } else if (liveTabType == 1) {
            // 热门
            LiveApiClient.getInstance().searchPrevueHostList(loadedCount, 10, hostCallback);
        }
    }

    private void initData(View rootView) {
        context = getContext();
        loadedCount = 0;
        totalCount = 0;
        initViews(rootView);
        // The request starts first, and the spinner appears only if no response has removed
        // refreshRunnable within 200 ms.
        loadHosts();
        // 开始自动刷新
        handler.postDelayed(refreshRunnable, 200);
    }

    private void initViews(View rootView) {

        // Read here so that loadHosts, which initData calls right after this method, can tell
        // whether a user is signed in.
        userId = UserSession.getInstance().getUserId(context);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.live_progress_bar);

        listView = (ListView) rootView.findViewById(R.id.live_list);
        emptyView = (TextView) rootView.findViewById(R.id.live_empty_view);

        // Every load and refresh changes this one list in place, and the adapter reads from it, so
        // notifyDataSetChanged is enough after each change.
        hosts = new ArrayList<>();
        if (adapter == null) {
            adapter = new LiveListAdapter(this, hosts);
        }
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);

        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.mlive_view_footer, null);
        // Added as non-selectable. It also serves as the load-more trigger, because
        // onScrollStateChanged checks whether it is on screen.
        listView.addFooterView(footerView, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only compared with the list size to decide on the no-more toast.
                visibleCount = visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only when scrolling stops with the footer visible and no page already being
                // fetched.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (footerView.isShown()) {
                        if (!loadingMore) {
                            if (hosts.size() < totalCount) {
                                progressBar.setVisibility(View.VISIBLE);
                                loadingMore = true;
                                loadHosts();
                            } else {
                                // hosts.size() > visibleCount - 1 means the list has at least as
                                // many rows as were visible. For example, 30 hosts with 8 visible
                                // rows shows the toast, while 5 hosts with 6 visible rows (footer
                                // included) stays quiet.
                                if (hosts.size() > visibleCount - 1 && !noMoreShown) {
                                    noMoreShown = true;
                                    LogUtil.showToast(context, R.string.toast_no_more);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // Reloads only when the tab comes into view, the inherited needRefresh flag is set and
        // nothing is loaded yet. onRefresh clears the flag, so this runs once each time the flag
        // is set.
        if (isVisibleToUser && needRefresh && hosts.isEmpty()) {
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 with an OK result carries an updated host, and its follow state is
        // copied onto the entry with the same objectId. The list is not redrawn here; onResume
        // notifies the adapter on every resume.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            Host host = (Host) data.getSerializableExtra("intent_key_host_info");
            for (Host item : hosts) {
                if (item.getObjectId().equals(host.getObjectId())) {
                    item.setCare(host.isCare());
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mlive_fragment_live_item, container, false);
        Bundle args = getArguments();
        // Must be read before initData, because its first load picks the endpoint from this value.
        liveTabType = args.getInt("live_tab_type");
        initData(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending spinner post so that it cannot run after the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onRefresh() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        needRefresh = false;
        // Clearing first makes loadHosts request from offset 0.
        hosts.clear();
        adapter.notifyDataSetChanged();
        loadHosts();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("=====mLiveTabType=====" + liveTabType + "======mUserId====" + userId);

        // Re-reads the session when no user was known or the session needs sign-in. If a user id
        // is now present the list reloads from scratch; otherwise the list area is hidden and the
        // empty view is shown.
        if (userId == null || UserSession.getInstance().needsSignIn(context)) {
            userId = UserSession.getInstance().getUserId(context);
            if (!TextUtils.isEmpty(userId)) {
                LogUtil.log("=====sign in area gone");
                emptyView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                hosts.clear();
                loadHosts();
                handler.postDelayed(refreshRunnable, 200);
            } else {
                LogUtil.log("=====sign in area show");
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                userId = UserSession.getInstance().getUserId(context);
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
