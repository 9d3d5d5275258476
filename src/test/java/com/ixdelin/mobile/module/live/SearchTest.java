/*
 * Robolectric tests of SearchActivity: a keyword is searched only when the editor's search action
 * fires, and the results fill a ListView in pages of ten, with a footer as the adapter's last row.
 * Scrolling to that footer asks for the next page, a follow area on a row toggles following
 * through the backend, and a row click opens HostInfoActivity, whose returned Host replaces the
 * row. openSearch signs Alice in and builds the activity before each test, and the helpers share
 * its activity and list fields.
 */
package com.ixdelin.mobile.module.live;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.SearchActivity;
import com.ixdelin.mobile.module.live.models.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: searching hosts by name, following from a row, opening a host's profile. */
public class SearchTest extends LiveTestSupport {

    private SearchActivity activity;
    private ListView list;

    @Before
    public void openSearch() {
        signInAlice();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.search_result_list);
    }

    /**
     * Setting the text alone does not search. The IME search action starts it, and the paging test
     * relies on this to type "Bella" without searching it.
     */
    private void search(String keyword) {
        EditText edit = (EditText) activity.findViewById(R.id.search);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The last adapter item is the footer and is left out, so ten hosts give an adapter count of
     * 11 and a list of 10 ids. With no adapter yet, the list is empty.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++) {
            ids.add(((Host) list.getAdapter().getItem(i)).getObjectId());
        }
        return ids;
    }

    private void scrollToFooter() {
        // Selecting the second-to-last item brings the last host row on screen before the footer
        // is scrolled to.
        list.setSelection(list.getAdapter().getCount() - 2);
        await("last row", () -> list.getLastVisiblePosition() >= list.getAdapter().getCount() - 2);
        list.scrollListBy(5000);
        await("footer", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // The list's scroll listener is called by hand with IDLE; that is what asks for the next
        // page in these tests.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void keywordFindsNamesIgnoringCaseInPagesOfTen() {
        search("sTaR");
        await("first page", () -> ids().size() == 10);
        // Matching ignores case, and the results come back in this fixed order.
        assertEquals(Arrays.asList("h24", "h14", "h10", "h03", "h01"), ids().subList(0, 5));
        // A failed next page keeps the first; text typed but not searched leaves the paging alone.
        backend.setFailing(true);
        scrollToFooter();
        await("failed page", () -> activity.findViewById(R.id.search_progress).getVisibility() == View.GONE);
        assertEquals(10, ids().size());
        backend.setFailing(false);
        ((EditText) activity.findViewById(R.id.search)).setText("Bella");
        scrollToFooter();
        await("second page", () -> ids().size() == 12);
        // Once the last page has come, scrolling to the footer again only toasts that there is no
        // more.
        scrollToFooter();
        assertEquals(context().getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 12; i++) {
            assertTrue(((Host) list.getAdapter().getItem(i)).getName().contains("Star"));
        }

        // A keyword with no match shows the empty view and leaves no host rows.
        search("nobody");
        await("empty view", () -> activity.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ids().size());
    }

    @Test
    public void emptyKeywordSendsNothing() {
        // An empty keyword shows neither the progress view nor the result layout, even after 500
        // ms.
        search("");
        advance(500);
        assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_result_layout).getVisibility());
    }

    @Test
    public void followButtonFollowsAndUnfollowsThroughTheServer() {
        search("Bella");
        await("result", () -> ids().size() == 1);
        // A row built with a null convertView acts on the same Host object the adapter holds, so
        // its changes are visible through the host read below.
        View row = list.getAdapter().getView(0, null, list);
        TextView label = (TextView) row.findViewById(R.id.item_search_result_attention);
        Host host = (Host) list.getAdapter().getItem(0);
        // Bella starts out followed, so the label offers to unfollow.
        assertTrue(host.isCare());
        assertEquals(context().getString(R.string.mlive_room_search_no_attention), label.getText().toString());

        row.findViewById(R.id.item_search_result_attention_area).performClick();
        await("unfollowed", () -> !host.isCare());
        assertEquals(context().getString(R.string.mlive_room_search_attention), label.getText().toString());
        assertFalse(backend.getFollows("1001").contains("h02"));
        // After each toggle, the fan count is taken from the server: 173 after unfollowing, then
        // 174 after following again.
        assertEquals(backend.getFanCount("h02"), host.getFanCount());
        assertEquals(173, host.getFanCount());

        row.findViewById(R.id.item_search_result_attention_area).performClick();
        await("followed", () -> host.isCare());
        assertEquals(context().getString(R.string.mlive_room_search_no_attention), label.getText().toString());
        assertEquals(174, host.getFanCount());

        // With the backend failing, the click only toasts, and the host stays followed.
        backend.setFailing(true);
        row.findViewById(R.id.item_search_result_attention_area).performClick();
        await("failure toast", () -> context().getString(R.string.mlive_room_attention_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.isCare());
    }

    @Test
    public void rowOpensHostInfoAndTheReturnedHostReplacesIt() {
        search("star");
        await("results", () -> ids().size() == 10);
        // Position 2 is h10, by the order checked in the paging test.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(HostInfoActivity.class.getName(), info.getComponent().getClassName());
        Host returned = (Host) info.getSerializableExtra("intent_key_host_info");
        assertEquals("h10", returned.getObjectId());
        returned.setFanCount(999);
        // The returned host replaces the row at the same position, and the row before it is
        // unchanged.
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", returned));
        assertEquals(999, ((Host) list.getAdapter().getItem(2)).getFanCount());
        assertEquals("h14", ((Host) list.getAdapter().getItem(1)).getObjectId());
    }
}
