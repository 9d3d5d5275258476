/*
 * Profile screen for a host passed in as a serialized Host under "intent_key_host_info". It shows
 * the avatar, name, fans, hometown and sign, lets the user follow or unfollow, and pages through
 * the host's playback records ten at a time. onCreate must read the host before initViews, because
 * the toolbar and profile binding read it. Paging is driven by the list's scroll listener, which
 * shares the loading, totalCount and visibleCount fields with loadPlaybacks. The follow toggle and
 * item clicks change the Host object in place, and finish hands it back to the caller as the
 * result.
 */
package com.ixdelin.mobile.module.live.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.PlayBackAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.PlayBackModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HostInfoActivity extends BaseActivity {

    private Host host;
    private TextView playbackCountView;
    private View emptyView;
    private ListView playbackList;
    private PlayBackAdapter playbackAdapter;
    private List<PlayBackModel> playbacks;
    /**
     * Set before a scroll-triggered page request so that another idle scroll cannot start a second
     * request while the first is in flight.
     */
    private boolean loading;
    /**
     * Offset for the next request, kept equal to the number of records already appended.
     */
    private int nextOffset;
    /**
     * Number of rows on screen at the last onScroll, counting the footer row when it is visible.
     */
    private int visibleCount;
    /**
     * Total record count reported by the server, zero until the first response arrives.
     */
    private int totalCount;
    /**
     * Limits the no-more toast to a single showing for the life of the screen.
     */
    private boolean noMoreToastShown;

    private void initViews() {
        setupToolbar();
        bindHostInfo();
        playbackCountView = (TextView) findViewById(R.id.host_info_playback);
        // Shows a count of 0 until the first response replaces it.
        playbackCountView.setText(String.format(getString(R.string.mlive_get_record_list), 0));

        emptyView = findViewById(R.id.host_info_empty_view);
        playbackList = (ListView) findViewById(R.id.host_info_playback_list);
        final View footerView = LayoutInflater.from(this).inflate(R.layout.mlive_view_footer, null);
        // The footer is added as non-selectable and acts as the paging trigger: its isShown check
        // is what detects that the end of the list is on screen.
        playbackList.addFooterView(footerView, null, false);
        playbackList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Once scrolling stops with the footer in view, load the next page or tell that nothing is left
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && footerView.isShown() && !loading) {
                    if (playbacks.size() < totalCount) {
                        loading = true;
                        loadPlaybacks();
                    } else {
                        // The toast appears only when the loaded rows at least fill the screen.
                        // With 5 records plus the footer, visibleCount is 6 and 5 > 5 fails, so a
                        // list that fits entirely gets no toast, while 10 records behind 8 visible
                        // rows do get it.
                        if (playbacks.size() > visibleCount - 1 && !noMoreToastShown) {
                            noMoreToastShown = true;
                            LogUtil.showToast(HostInfoActivity.this, R.string.toast_no_more);
                        }
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                visibleCount = visibleItemCount;
            }

        });
        playbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(HostInfoActivity.this, PlayBackActivity.class);
                // Position indexes playbacks directly, because the list has no header view and the
                // non-selectable footer never reaches this listener. The chosen record's id and
                // viewer count are written onto the shared host before it is sent.
                host.setRecentRecordViewerCount(playbacks.get(position).getViewerCount());
                host.setRecentRecordId(playbacks.get(position).getObjectId());
                intent.putExtra("intent_key_host", host);
                // With CLEAR_TOP, an existing PlayBackActivity in the task has the activities
                // above it cleared instead of another copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Paging state starts empty, and the adapter is attached to the list only when the first
        // non-empty page arrives.
        nextOffset = 0;
        totalCount = 0;
        playbacks = new ArrayList<>();
        playbackAdapter = new PlayBackAdapter(this, playbacks);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(host.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindHostInfo() {
        ImageView iconView = (ImageView) findViewById(R.id.host_info_icon);
        Picasso.with(this).load(UrlUtils.getResizedUrl(this, host.getIcon(), 50, 50)).placeholder(R.drawable.ic_user)
                .error(R.drawable.user_bg).transform(new CircleTransform()).into(iconView);

        TextView nameView = (TextView) findViewById(R.id.host_info_name);
        nameView.setText(host.getName());

        final TextView fansView = (TextView) findViewById(R.id.host_info_fans);
        fansView.setText(String.format(getString(R.string.mlive_host_info_fans), host.getFanCount()));

        TextView locationView = (TextView) findViewById(R.id.host_info_location);
        locationView.setText(host.getHometown());

        TextView signView = (TextView) findViewById(R.id.host_info_sign);
        signView.setText(host.getSign());

        final TextView attentionView = (TextView) findViewById(R.id.host_info_attention);
        // The button reflects the current state: hint colour when the host is already followed,
        // primary colour when not.
        if (host.isCare()) {
            attentionView.setBackgroundColor(getResources().getColor(R.color.normal_hint_color));
            attentionView.setText(R.string.mlive_host_info_attention);
        } else {
            attentionView.setBackgroundColor(getResources().getColor(R.color.color_primary));
            attentionView.setText(R.string.mlive_host_info_no_attention);
        }

        attentionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends 0 to unfollow a followed host and 1 to follow an unfollowed one.
                LiveApiClient.getInstance().updateAttention(host.getObjectId(), host.isCare() ? 0 : 1, new LiveApiClient.ResultCallback<Attention>() {
                    @Override
                    public void onSuccess(Attention attention) {
                        // Colours and labels are chosen from the old care value before it is
                        // flipped below, so this order must stay. The fan count is taken from the
                        // server's number rather than changed locally.
                        if (host.isCare()) {
                            attentionView.setBackgroundColor(getResources().getColor(R.color.color_primary));
                            attentionView.setText(R.string.mlive_host_info_no_attention);
                        } else {
                            attentionView.setBackgroundColor(getResources().getColor(R.color.normal_hint_color));
                            attentionView.setText(R.string.mlive_host_info_attention);
                        }
                        host.setCare(!host.isCare());
                        host.setFanCount(attention.getNumber());
                        fansView.setText(String.format(getString(R.string.mlive_host_info_fans), host.getFanCount()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.showToast(HostInfoActivity.this, getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        });
    }

    private void loadPlaybacks() {
        // Requests ten records for this host starting at nextOffset, sorted by "-createdAt".
        LiveApiClient.getInstance().getPlayBackList(nextOffset, 10, "-createdAt", host.getObjectId(), new LiveApiClient.ResultCallback<MaxResponse<PlayBackModel>>() {
            @Override
            public void onSuccess(MaxResponse<PlayBackModel> playBackMaxResponse) {
                if (playBackMaxResponse != null) {
                    // The total is taken from any non-null response, even one with no results.
                    totalCount = playBackMaxResponse.getCount();
                    playbackCountView.setText(String.format(getString(R.string.mlive_get_record_list), totalCount));
                }

                // loading is cleared in this branch and on an error; after an empty result it
                // stays true, and scroll paging stops.
                if (playBackMaxResponse != null && playBackMaxResponse.getResults() != null && playBackMaxResponse.getCount() > 0) {
                    loading = false;
                    playbacks.addAll(playBackMaxResponse.getResults());
                    // After two pages of 10, nextOffset becomes 20, so the next request continues
                    // where the list ends.
                    nextOffset = playbacks.size();

                    // The adapter is attached on the first non-empty page and only refreshed after
                    // that.
                    if (playbackList.getAdapter() == null) {
                        playbackList.setAdapter(playbackAdapter);
                    } else {
                        playbackAdapter.notifyDataSetChanged();
                    }
                    // Size can still be 0 here only if the server reported a count but sent an
                    // empty results list.
                    if (playbacks.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Clearing the flag lets the next idle scroll at the footer retry. The empty view
                // is shown only when nothing has loaded yet.
                loading = false;
                if (playbacks.isEmpty()) emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void finish() {
        // Returns the host, with any follow and fan count changes, to the caller. The toolbar's up
        // arrow also ends up here, since it calls finish.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_host_info", host));
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlive_activity_host_info);
        host = (Host) getIntent().getSerializableExtra("intent_key_host_info");
        initViews();
        // Only hosts flagged as having playback trigger the first page request. Scroll paging
        // cannot request a page before this first response, because totalCount is still 0.
        if (host.isPlayback()) {
            loadPlaybacks();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
