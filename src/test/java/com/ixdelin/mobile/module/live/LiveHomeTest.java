/*
 * Checks which face the live home shows for the stored session. It shows the tabs container when
 * signed in, and the sign-in prompt when the session has expired or is missing. It must switch to
 * the tabs when a session appears while the screen is stopped. The first test also recreates the
 * activity to check the toolbar and the restored page fragment.
 */
package com.ixdelin.mobile.module.live;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixdelin.mobile.module.live.activities.LiveActivity;
import com.ixdelin.mobile.module.live.activities.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the live home. Also the README's start command: it launches LiveActivity signed in. */
public class LiveHomeTest extends LiveTestSupport {

    @Test
    public void signedInShowsTabsAndSearchOpensSearch() {
        signInAlice();
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity activity = controller.get();
        // The tabs container is awaited rather than read at once. Once it shows, the sign-in
        // prompt must be gone.
        await("tabs", () -> activity.findViewById(R.id.ll_fragment) != null
                && activity.findViewById(R.id.ll_fragment).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        activity.findViewById(R.id.search).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());

        // Turned and made again, the screen keeps its back arrow.
        controller.recreate();
        await("back arrow", () -> ((android.support.v7.widget.Toolbar) controller.get().findViewById(R.id.toolbar))
                .getNavigationIcon() != null);
        // The restored page is still told that it is shown.
        Object restored = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // visibleToUser is a field of the restored fragment, read by reflection. It must be true
        // after recreation, not only after the first setup.
        assertTrue(ReflectionHelpers.<Boolean>getField(restored, "visibleToUser"));
    }

    @Test
    public void expiredSessionShowsThePromptWhoseButtonOpensTheHostSignIn() {
        // An expiresAt one second in the past makes the session expired. signInAlice passes 0, and
        // that counts as signed in.
        signIn("1001", "Alice", "token-alice", 500, System.currentTimeMillis() - 1000);
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_fragment).getVisibility());
        activity.findViewById(R.id.do_sign_in).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The prompt button's intent is matched only by its action and data URI.
        assertEquals("ixdelin.action.goto", next.getAction());
        assertEquals("ixdelinlive://module.user.login", next.getDataString());
    }

    @Test
    public void signingInElsewhereShowsTheTabsAndLoadsOnReturn() {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        // No session exists at setup. Signing in between stop and restart must be picked up on
        // resume, without recreating the activity.
        controller.pause().stop();
        signInAlice();
        controller.restart().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fragment).getVisibility());
        // More than one item means at least one host row besides the footer.
        await("hot hosts", () -> activity.findViewById(R.id.live_list) != null
                && ((ListView) activity.findViewById(R.id.live_list)).getAdapter().getCount() > 1);
    }
}
