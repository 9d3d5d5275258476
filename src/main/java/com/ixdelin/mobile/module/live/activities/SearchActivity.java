/*
 * Searches hosts by keyword and pages through the matches in a list. A search action in the text
 * box resets the paging state and calls loadHosts, which asks for 10 hosts starting at offset. The
 * loadingMore flag tells the response whether to replace or append the hosts, and it stops a
 * second page request while one is pending. A scroll that stops with the footer visible requests
 * the next page. showResults builds the list and its listeners on first use and later only
 * refreshes it; tapping a row opens that host's details, and the host returned replaces the row.
 */
package com.ixdelin.mobile.module.live.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.adapter.HostSearchAdapter;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
    /**
     * Kept so later pages use the text of the search being paged, not whatever is typed in the box
     * now.
     */
    private String keyword;
    private EditText searchEdit;
    private LinearLayout resultLayout;
    private ProgressBar progressBar;
    private HostSearchAdapter hostAdapter;
    private ArrayList<Host> hosts;
    /**
     * Total matches, taken from the first response of a search; search resets it to 0.
     */
    private int totalCount;
    /**
     * Start index of the next page; after each non-empty page it equals the number of hosts
     * loaded.
     */
    private int offset;
    /**
     * True while a next page is pending; it makes the response append rather than replace.
     */
    private boolean loadingMore;

    private int visibleCount;
    /**
     * Limits the end-of-results toast to once per search.
     */
    private boolean noMoreShown;

    /**
     * Row whose details were opened; onActivityResult writes the returned host back there.
     */
    private int clickedPosition;

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void search(String text) {
        // Clearing loadingMore makes the response replace the old list, and the zeroed offset and
        // count restart paging for the new keyword.
        noMoreShown = false;
        totalCount = 0;
        offset = 0;
        loadingMore = false;
        keyword = text;
        hideKeyboard(searchEdit);
        progressBar.setVisibility(View.VISIBLE);
        loadHosts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlive_activity_search);
        initViews();
    }

    private void initViews() {
        initToolbar();
        initResultViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchEdit = (EditText) findViewById(R.id.search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed even with empty text, which starts no search.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchEdit.getText().toString();
                    if (!text.isEmpty()) {
                        search(text);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initResultViews() {
        resultLayout = (LinearLayout) findViewById(R.id.search_result_layout);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        resultLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        hosts = new ArrayList<>();
        // Runs a search at startup only when a keyword is already set.
        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            searchEdit.setSelection(keyword.length());
            search(keyword);
        }
    }

    private void showResults() {
        progressBar.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        // The first call builds the adapter over the shared hosts list and attaches the listeners;
        // later calls only refresh the rows from that same list.
        if (hostAdapter == null) {
            hostAdapter = new HostSearchAdapter(this, hosts);
            ListView listView = (ListView) findViewById(R.id.search_result_list);
            listView.setAdapter(hostAdapter);
            listView.setEmptyView(findViewById(R.id.search_empty));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    clickedPosition = position;
                    Intent intent = new Intent(SearchActivity.this, HostInfoActivity.class);
                    intent.putExtra("intent_key_host_info", hosts.get(position));
                    // Request code 11 is the one onActivityResult checks.
                    startActivityForResult(intent, 11);
                }
            });

            final View footerView = LayoutInflater.from(this)
                    .inflate(R.layout.mlive_view_footer, null);
            // Added as not selectable; its being on screen is what triggers the next page.
            listView.addFooterView(footerView, null, false);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Compared with the list size to decide whether the list fills the screen.
                    visibleCount = visibleItemCount;
                }

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // load the next page once the footer becomes visible
                        if (footerView.isShown() && !loadingMore) {
                            // For example, with totalCount 25, pages load at offsets 0, 10 and 20,
                            // and at 25 hosts this branch stops.
                            if (hosts.size() < totalCount) {
                                progressBar.setVisibility(View.VISIBLE);
                                loadingMore = true;
                                loadHosts();
                            } else if (hosts.size() > visibleCount - 1 && !noMoreShown) {
                                noMoreShown = true;
                                LogUtil.showToast(SearchActivity.this, R.string.toast_no_more);
                            }
                        }
                    }
                }
            });
        } else {
            hostAdapter.notifyDataSetChanged();
        }
    }

    public void loadHosts() {
        // Pages of 10 starting at offset, for the keyword of the search being paged.
        LiveApiClient.getInstance().searchHosts(offset, 10, keyword, new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
            @Override
            public void onSuccess(MaxResponse<Host> hostMaxResponse) {
                // Only the first response of a search sets the total; later pages keep it.
                if (totalCount == 0) {
                    totalCount = hostMaxResponse.getCount();
                }
                if (hostMaxResponse.getResults().size() > 0) {
                    if (!loadingMore) {
                        hosts.clear();
                    } else {
                        loadingMore = false;
                    }
                    hosts.addAll(hostMaxResponse.getResults());

                    // The next page starts right after the hosts held.
                    offset = hosts.size();
                } else if (loadingMore) {
                    // An empty next page keeps the earlier pages.
                    loadingMore = false;
                } else {
                    // An empty first page clears the old results, so the empty view shows.
                    hosts.clear();
                }
                showResults();
            }

            @Override
            public void onError(Throwable error) {
                // A failed next page keeps the earlier pages; a failed search shows none.
                if (loadingMore) {
                    loadingMore = false;
                } else {
                    hosts.clear();
                }
                showResults();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                // Puts the host returned by the details screen back into the row that was opened
                // and redraws the list.
                hosts.set(clickedPosition, (Host) data.getSerializableExtra("intent_key_host_info"));
                hostAdapter.notifyDataSetChanged();
            }
        }
    }
}
