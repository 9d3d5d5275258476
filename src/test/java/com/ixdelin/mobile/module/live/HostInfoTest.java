/*
 * Drives the host profile screen under Robolectric. open reaches it the way a user does: it
 * searches a name, taps the first result and builds HostInfoActivity from the intent that search
 * started. The first test reads the profile fields, pages the replay list to its end, unfollows,
 * opens a replay and checks the host handed back on finish. The second test checks the empty
 * state. Every test is signed in, because open calls signInAlice first.
 */
package com.ixdelin.mobile.module.live;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.PlayBackActivity;
import com.ixdelin.mobile.module.live.activities.SearchActivity;
import com.ixdelin.mobile.module.live.models.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a host's profile with the follow toggle and the paged playback list. */
public class HostInfoTest extends LiveTestSupport {

    /** Opens the profile the way search does: the host found by name, tapped in the results. */
    private HostInfoActivity open(String name) {
        signInAlice();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = (EditText) search.findViewById(R.id.search);
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) search.findViewById(R.id.search_result_list);
        // Search answers arrive on the main looper, so the adapter is polled until both matches
        // for the name are in. The row at position 0 is the one opened.
        await("found", () -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // The click only records the started intent. That intent is then fed to a fresh
        // HostInfoActivity, so the profile gets exactly the extras that search put in.
        Intent intent = shadowOf(search).getNextStartedActivity();
        return Robolectric.buildActivity(HostInfoActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Colours are compared through the background ColorDrawable, so this cast fails if the view
     * has any other kind of background.
     */
    private static int background(View root, int id) {
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void profileFollowToggleAndPagedPlaybacksOpeningAReplay() {
        HostInfoActivity activity = open("hana");
        View root = activity.getWindow().getDecorView();
        assertEquals("Hana River", text(root, R.id.host_info_name));
        assertEquals(context().getString(R.string.mlive_host_info_fans, 396), text(root, R.id.host_info_fans));
        assertEquals("Dalian", text(root, R.id.host_info_location));
        assertEquals("Host Hana says hello", text(root, R.id.host_info_sign));
        assertNotNull(((android.widget.ImageView) root.findViewById(R.id.host_info_icon)).getDrawable());
        // This host starts out followed by the signed-in user. The button shows the attention
        // string on the grey hint colour, and it turns to the primary colour once unfollowed.
        assertEquals(context().getString(R.string.mlive_host_info_attention), text(root, R.id.host_info_attention));
        int grey = context().getResources().getColor(R.color.normal_hint_color);
        int primary = context().getResources().getColor(R.color.color_primary);
        assertEquals(grey, background(root, R.id.host_info_attention));

        ListView list = (ListView) root.findViewById(R.id.host_info_playback_list);
        // The header counts 12 replays and the first page brings 10 of them. So 11 rows means 10
        // records plus the footer row.
        await("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        assertEquals(context().getString(R.string.mlive_get_record_list, 12), text(root, R.id.host_info_playback));
        // The loop makes two passes. The first pass reaches the footer and loads the last 2
        // records, giving 13 rows. The second pass finds nothing more, the count stays at 13, and
        // the no-more toast is the latest one.
        for (int page = 0; page < 2; page++) {
            list.setSelection(list.getAdapter().getCount() - 2);
            await("last row", () -> list.getLastVisiblePosition() >= list.getAdapter().getCount() - 2);
            list.scrollListBy(5000);
            await("footer", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
            // The idle scroll state is sent straight to the list's scroll listener, as at the end
            // of a fling. That state is what starts the next page load.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            await("second page", () -> list.getAdapter().getCount() == 13);
        }
        assertEquals(context().getString(R.string.toast_no_more), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.host_info_attention).performClick();
        String follow = context().getString(R.string.mlive_host_info_no_attention);
        // Unfollowing takes a server round trip, so the label is awaited. After that, the colour,
        // the fan count (396 minus 1) and the backend's follow set must all agree.
        await("unfollowed", () -> follow.equals(text(root, R.id.host_info_attention)));
        assertEquals(primary, background(root, R.id.host_info_attention));
        assertEquals(context().getString(R.string.mlive_host_info_fans, 395), text(root, R.id.host_info_fans));
        assertFalse(backend.getFollows("1001").contains("h08"));

        // Row 1 is clicked with id 1. The replay intent must carry the host with that row's record
        // id and viewer count.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayBackActivity.class.getName(), replay.getComponent().getClassName());
        Host host = (Host) replay.getSerializableExtra("intent_key_host");
        assertEquals("rec0802", host.getRecentRecordId());
        assertEquals(45, host.getRecentRecordViewerCount());

        // Finishing sets the result that goes back to whoever opened the profile. It holds the
        // host with the follow flag and fan count as they were changed here.
        activity.finish();
        Host returned = (Host) shadowOf(activity).getResultIntent().getSerializableExtra("intent_key_host_info");
        assertFalse(returned.isCare());
        assertEquals(395, returned.getFanCount());
    }

    @Test
    public void hostWithoutPlaybacksShowsTheEmptyView() {
        HostInfoActivity activity = open("iris");
        // No list answer is awaited here, only 500 ms of looper time. After that the empty view
        // must show and the header must count 0.
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.host_info_empty_view).getVisibility());
        assertEquals(context().getString(R.string.mlive_get_record_list, 0),
                text(activity.getWindow().getDecorView(), R.id.host_info_playback));
    }
}
