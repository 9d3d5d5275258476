/*
 * Tests the live home's host lists. open builds LiveActivity, finds the tab fragment inside
 * LiveFragment whose live_tab_type argument matches (1 for hot, 0 for followed, as these tests use
 * them), and returns that tab's list. The last adapter item is a footer, so ids and shown count
 * every item but that one, and scrollToFooter pages the list the way a user reaching its end does.
 * The tests cover paging order and its end, refresh, the followed tab, empty and failing answers,
 * a late answer, and where each row leads.
 */
package com.ixdelin.mobile.module.live;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.LiveActivity;
import com.ixdelin.mobile.module.live.activities.PlayBackActivity;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.activities.ViewActivity;
import com.ixdelin.mobile.module.live.fragments.HostListFragment;
import com.ixdelin.mobile.module.live.fragments.LiveFragment;
import com.ixdelin.mobile.module.live.models.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the hot and followed host lists of the live home. */
public class HostListTest extends LiveTestSupport {

    /**
     * Both fields are rewritten by every open call. After several opens in one test, they refer to
     * the last screen built, which is the one clickRow and the refresh lookups use.
     */
    private ActivityController<LiveActivity> controller;
    private LiveActivity activity;

    private ListView open(int type) {
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        activity = controller.get();
        LiveFragment live = (LiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : live.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("live_tab_type") == type) {
                return (ListView) f.getView().findViewById(R.id.live_list);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // The bound stops one short of the count to skip the footer. A list holding only the
        // footer therefore gives an empty result.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            ids.add(((Host) list.getAdapter().getItem(i)).getObjectId());
        }
        return ids;
    }

    private static int shown(ListView list) {
        return list.getAdapter().getCount() - 1;
    }

    /** Scrolls to the footer and lets scrolling stop there, as a fling to the end does. */
    private static void scrollToFooter(ListView list) {
        // Selecting count minus 2, the last host row, brings the end near. The 5000 px scroll must
        // then push the footer, at count minus 1, into view before the idle state is sent.
        list.setSelection(list.getAdapter().getCount() - 2);
        await("last row", () -> list.getLastVisiblePosition() >= list.getAdapter().getCount() - 2);
        list.scrollListBy(5000);
        await("layout", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // The idle scroll state goes straight to the list's listener. The paging code reacts to
        // that state, not to the scroll itself.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private Intent clickRow(ListView list, int position, int viewId) {
        // A row view is made afresh, with no recycled view, and one child in it is clicked. The
        // started intent is then read from the hosting activity.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void hotTabPagesByTenInServerOrderAndSaysNoMoreOnce() {
        signInAlice();
        ListView list = open(1);
        // The hot tab holds 24 hosts in pages of 10, so the list shows 10, then 20, then 24. The
        // expected order is the server's, not an order sorted by id.
        await("first page", () -> shown(list) == 10);
        assertEquals(Arrays.asList("h24", "h21", "h19", "h17", "h14", "h13", "h10", "h06", "h03", "h02"), ids(list));
        scrollToFooter(list);
        await("second page", () -> shown(list) == 20);
        assertEquals(Arrays.asList("h01", "h04", "h05", "h15"), ids(list).subList(10, 14));
        scrollToFooter(list);
        await("last page", () -> shown(list) == 24);
        // No toast appears while pages still come. The fourth reach of the footer finds nothing
        // and shows the no-more toast. A fifth reach must not toast again, so the toast count
        // stays at 1.
        assertNull(ShadowToast.getLatestToast());
        scrollToFooter(list);
        assertEquals(context().getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());
        scrollToFooter(list);
        assertEquals(1, ShadowToast.shownToastCount());
        // h11 must be absent from all 24 hot rows.
        assertFalse(ids(list).contains("h11"));
    }

    @Test
    public void pullToRefreshReloadsFromTheStart() {
        signInAlice();
        ListView list = open(1);
        await("first page", () -> shown(list) == 10);
        scrollToFooter(list);
        await("second page", () -> shown(list) == 20);
        // Child 0 of LiveFragment is taken as the hot tab here. onRefresh must drop the second
        // page and reload the first, so 20 rows shrink back to 10, starting with h24.
        HostListFragment hot = (HostListFragment) ((LiveFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getChildFragmentManager().getFragments().get(0);
        hot.onRefresh();
        await("reloaded", () -> shown(list) == 10);
        assertEquals("h24", ids(list).get(0));
    }

    @Test
    public void followedTabListsOnlyFollowedHostsMarkedFollowed() {
        signInAlice();
        ListView list = open(0);
        await("followed", () -> shown(list) == 4);
        assertEquals(Arrays.asList("h02", "h01", "h04", "h08"), ids(list));
        for (int i = 0; i < 4; i++) {
            // Every row of the followed tab must have its follow flag set.
            assertTrue(((Host) list.getAdapter().getItem(i)).isCare());
        }
    }

    @Test
    public void emptyViewWhenNothingComesAndToastWhenTheServerFails() {
        // This user follows no one, so the followed tab gets an empty answer. The empty view sits
        // two parents above the list.
        signIn("1003", "Carol", "token-carol", 100000, 0);
        ListView list = open(0);
        View empty = ((View) list.getParent().getParent()).findViewById(R.id.live_empty_view);
        await("empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, shown(list));

        backend.setFailing(true);
        // Each open builds a new LiveActivity, so this hot list starts while the backend is
        // failing. It must show the error toast and stay empty.
        ListView hot = open(1);
        await("error toast", () -> context().getString(R.string.toast_get_host_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shown(hot));

        // A failed next page keeps the list, and the page after it still loads.
        backend.setFailing(false);
        ListView paged = open(1);
        await("first page", () -> shown(paged) == 10);
        backend.setFailing(true);
        // The toast record is reset so the next wait sees only the toast from the failed page.
        // That failure must leave the 10 rows in place.
        ShadowToast.reset();
        scrollToFooter(paged);
        await("page error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(10, shown(paged));
        backend.setFailing(false);
        scrollToFooter(paged);
        await("second page", () -> shown(paged) == 20);

        // An answer that comes after its screen is gone changes nothing.
        synchronized (backend) { // the server answers once the screen is gone
            ((HostListFragment) ((LiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                    .getChildFragmentManager().getFragments().get(0)).onRefresh();
            // The refresh is requested and the screen torn down while this thread holds the
            // backend's monitor. The answer is awaited only after the monitor is released.
            controller.pause().stop().destroy();
        }
        await("late answer", () -> shown(paged) == 10);
    }

    @Test
    public void rowsOpenTheirScreenAndIconReturnsTheFollowFlag() {
        signInAlice();
        ListView list = open(1);
        await("first page", () -> shown(list) == 10);
        scrollToFooter(list);
        await("second page", () -> shown(list) == 20);
        // Each entry is a position, the expected host id and the screen that the row's image
        // opens. Positions 11, 13 and 14 lie in the second page, so both pages must be loaded
        // first.
        Object[][] rows = {{2, "h19", ViewActivity.class}, {0, "h24", RoomActivity.class},
                {11, "h04", RoomActivity.class}, {13, "h15", PlayBackActivity.class}, {14, "h07", PlayBackActivity.class}};
        for (Object[] row : rows) {
            Intent next = clickRow(list, (Integer) row[0], R.id.mlive_item_live_image);
            assertEquals(((Class<?>) row[2]).getName(), next.getComponent().getClassName());
            assertEquals(row[1], ((Host) next.getSerializableExtra("intent_key_host")).getObjectId());
        }
        Intent info = clickRow(list, 0, R.id.mlive_item_icon);
        assertEquals(HostInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("h24", ((Host) info.getSerializableExtra("intent_key_host_info")).getObjectId());
        // The profile is built from the intent the icon started. Clicking attention there follows
        // h24, which the followed tab does not list.
        HostInfoActivity hostInfo = Robolectric.buildActivity(HostInfoActivity.class, info).setup().get();
        hostInfo.findViewById(R.id.host_info_attention).performClick();
        String following = context().getString(R.string.mlive_host_info_attention);
        await("followed", () -> following.equals(((android.widget.TextView) hostInfo.findViewById(R.id.host_info_attention)).getText().toString()));
        hostInfo.finish();
        // The finished profile's result intent is delivered back to the list's activity. Row 0
        // must then take its follow flag from that result.
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK, shadowOf(hostInfo).getResultIntent());
        assertTrue(((Host) list.getAdapter().getItem(0)).isCare());
    }
}
