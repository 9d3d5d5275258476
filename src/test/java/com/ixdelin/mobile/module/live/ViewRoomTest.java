/*
 * Robolectric tests of ViewActivity, the live player screen: stream playback and turning to
 * landscape, following through the button and the host dialog, reporting, analytics events,
 * opening by id, enterRoom error codes, retries while a room is not streaming, player-error
 * retries, and leaving the room without cancelling another caller's LiveApiClient request. Every
 * screen is started through open(), which sets the requested orientation on the not-yet-created
 * activity before setup, from the manifest or as given.
 */
package com.ixdelin.mobile.module.live;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.activities.ReportActivity;
import com.ixdelin.mobile.module.live.activities.ViewActivity;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;
import com.maxleap.MLAnalytics2;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the interactive live screen. */
public class ViewRoomTest extends LiveTestSupport {

    /**
     * The play address expected for host h01.
     */
    private static final String ROOM01 = "rtmp://127.0.0.1/live/room01";

    private static ActivityController<ViewActivity> open(Intent extras) {
        try {
            // Reads ViewActivity's screenOrientation from the manifest. A missing entry becomes an
            // AssertionError so the test fails.
            int manifest = context().getPackageManager()
                    .getActivityInfo(new ComponentName(context(), ViewActivity.class), 0).screenOrientation;
            return open(extras, manifest);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen in an orientation, as the platform does (from the manifest, or as turned). */
    private static ActivityController<ViewActivity> open(Intent extras, int orientation) {
        ActivityController<ViewActivity> controller =
                Robolectric.buildActivity(ViewActivity.class, extras.setClass(context(), ViewActivity.class));
        // Set before setup() so onCreate already sees the orientation.
        controller.get().setRequestedOrientation(orientation);
        return controller.setup();
    }

    private static ViewActivity openHost(Host host) {
        return open(new Intent().putExtra("intent_key_host", host)).get();
    }

    private static PLVideoTextureView video(ViewActivity activity) {
        return (PLVideoTextureView) activity.findViewById(R.id.PLVideoTextureView);
    }

    private static boolean logged(String event, String hostId) {
        // True if any recorded MLAnalytics2 event has this name and a "hostId" parameter equal to
        // the given id.
        for (MLAnalytics2.Event e : MLAnalytics2.getRecordedEvents()) {
            if (e.getName().equals(event) && hostId.equals(e.getParams().get("hostId"))) {
                return true;
            }
        }
        return false;
    }

    /** Waits a moment for an answer that must change nothing. */
    private static void settle() throws InterruptedException {
        // The sleep lets a background answer arrive, and the short advance runs whatever it posted
        // on the main looper.
        Thread.sleep(300);
        advance(10);
    }

    @Test
    public void interactiveLivePlaysFollowsReportsAndLogs() {
        signIn("1002", "Bob", "token-bob", 3, 0);
        ViewActivity activity = openHost(PlayBackTest.fetchHost("h01"));
        PLVideoTextureView video = video(activity);
        await("stream", () -> ROOM01.equals(video.getVideoPath()) && video.isPlaying());
        assertTrue(logged("ViewerOpenSessionEvent", "h01"));
        // The stand-in's stream is 1280x720: wider than tall.
        await("landscape", () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        View follow = activity.findViewById(R.id.mlive_room_attetion);
        follow.performClick();
        // Once the host is followed, the follow button is hidden.
        await("followed", () -> follow.getVisibility() == View.GONE);
        assertTrue(backend.getFollows("1002").contains("h01"));

        // Tapping the host name opens a dialog whose button reads "Unfollow" while followed.
        // Unfollowing there brings the main follow button back.
        activity.findViewById(R.id.mlive_room_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView dialogFollow = (TextView) dialog.findViewById(R.id.mlive_dialog_attention);
        assertEquals("Unfollow", dialogFollow.getText().toString());
        dialogFollow.performClick();
        await("unfollowed", () -> "Follow".equals(dialogFollow.getText().toString()));
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertFalse(backend.getFollows("1002").contains("h01"));

        dialog.findViewById(R.id.mlive_dialog_report).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets host_id as an int, 5001 here, not the string object id "h01".
        assertEquals(5001, report.getIntExtra("host_id", 0));
    }

    @Test
    public void turnedRoomReportsOnlineInEverySession() {
        signIn("1002", "Bob", "token-bob", 3, 0);
        Host host = PlayBackTest.fetchHost("h01");
        for (int session = 0; session < 2; session++) {
            // Events are cleared in each session, so the online event must be logged anew each
            // time the screen is made.
            MLAnalytics2.clear();
            // Turned to landscape for the wide stream, the screen is made again in landscape.
            ActivityController<ViewActivity> controller = open(new Intent().putExtra("intent_key_host", host),
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            await("online", () -> logged("ViewerOnlineEvent", "h01"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void openedByIdFetchesTheHostOrCloses() {
        signInAlice();
        // With only an "id" extra, the screen fetches the host itself before playing.
        ViewActivity byId = open(new Intent().putExtra("id", "h01")).get();
        await("stream", () -> ROOM01.equals(video(byId).getVideoPath()));

        // h09 has ended without a replay: getHostById finds nothing.
        ViewActivity none = open(new Intent().putExtra("id", "h09")).get();
        await("closed", none::isFinishing);
        assertEquals("The broadcast has ended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomNotStreamingAsksAgainEvery30sUntilAStreamComes() {
        signInAlice();
        ViewActivity activity = openHost(PlayBackTest.fetchHost("h10"));
        PLVideoTextureView video = video(activity);
        // The empty address from enterRoom schedules the next ask 30 s on.
        await("retry scheduled", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 20000);
        assertNull(video.getVideoPath());
        advance(30000);
        // The second ask still gets an empty address, which is set on the player as "".
        await("asked again", () -> "".equals(video.getVideoPath()));
        backend.setStreaming("h10", true);
        // Once h10 streams, the next ask 30 s later plays room10.
        advance(30000);
        await("stream", () -> "rtmp://127.0.0.1/live/room10".equals(video.getVideoPath()) && video.isPlaying());
    }

    @Test
    public void enterRoomErrorCodes() throws InterruptedException {
        signInAlice();
        // h06 is for level VIP only; Alice is L1.
        ViewActivity vipOnly = openHost(PlayBackTest.fetchHost("h06"));
        await("privilege", vipOnly::isFinishing);
        assertEquals("This room is for members of level VIP", ShadowToast.getTextOfLatestToast());

        // Carol was put out of h02.
        signIn("1003", "Carol", "token-carol", 100000, 0);
        ViewActivity putOut = openHost(PlayBackTest.fetchHost("h02"));
        await("put out", putOut::isFinishing);
        assertEquals("The room cannot be entered now", ShadowToast.getTextOfLatestToast());

        // h09's room is not open (40415): the screen stays, quietly.
        ShadowToast.reset();
        // h01's fetched host is reused with h09's ids, since h09 itself cannot be fetched, as the
        // by-id test shows.
        Host closed = PlayBackTest.fetchHost("h01");
        closed.setObjectId("h09");
        closed.setRoomId("room09");
        ViewActivity notOpen = openHost(closed);
        settle();
        assertFalse(notOpen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorsRetryTwiceThenClose() {
        signInAlice();
        ViewActivity activity = openHost(PlayBackTest.fetchHost("h01"));
        PLVideoTextureView video = video(activity);
        await("stream", () -> video.isPlaying());
        // Reconnectable codes replay the stream; a prepared stream starts the count again.
        video.reportError(-110);
        video.reportError(-11);
        assertTrue(video.isPlaying());
        advance(10);
        video.reportError(-5);
        video.reportError(-2001);
        assertTrue(video.isPlaying());
        video.reportError(-1);
        assertTrue(activity.isFinishing());
        assertEquals("The broadcast has ended", ShadowToast.getTextOfLatestToast());

        ViewActivity other = openHost(PlayBackTest.fetchHost("h01"));
        await("stream", () -> video(other).isPlaying());
        // This code closes the screen on the first error, with no retry.
        video(other).reportError(-875574520);
        assertTrue(other.isFinishing());
    }

    @Test
    public void leavingTheRoomKeepsOtherScreensRequests() {
        signInAlice();
        ActivityController<ViewActivity> controller = open(new Intent().putExtra("intent_key_host", PlayBackTest.fetchHost("h01")));
        await("stream", () -> video(controller.get()).isPlaying());
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The backend answers one request at a time: holding it keeps the other screen's request running.
        synchronized (backend) {
            LiveApiClient.getInstance().getHostById("h08", new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
                @Override
                public void onSuccess(MaxResponse<Host> result) {
                    outcome.set(result);
                }

                @Override
                public void onError(Throwable e) {
                    outcome.set(e);
                }
            });
            controller.pause().stop().destroy();
        }
        await("other request", () -> outcome.get() != null);
        // The message shows the outcome if an error came back instead of a MaxResponse.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof MaxResponse);
    }
}
