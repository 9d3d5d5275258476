/*
 * Exercises the room screen's actions against the fake backend and IM server. These include
 * following from both header buttons and the host dialog, the hand-offs to host details and to
 * reporting, and the share and shortcut intents. They also include advert targets by type, full
 * screen and back handling, and the leave and exit signals across recreation, destruction and
 * being put out. enter() keeps the controller of the room it builds in a field, so a test can
 * later recreate or destroy that same room. Started activities are read one at a time with next(),
 * so each check depends on the order of the clicks before it.
 */
package com.ixdelin.mobile.module.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.live.activities.DanmakuSettingsActivity;
import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.ReportActivity;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.models.Host;
import com.maxleap.im.ImServer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7 (room actions): follow, host dialog, share, shortcut, advert, full screen, exit and recreation. */
public class RoomActionsTest extends LiveTestSupport {

    /**
     * Holds the controller of the room built by the latest enter call; each call replaces it.
     */
    private ActivityController<RoomActivity> controller;

    /** Opens the room by id (getHostById finds live and replay hosts); prevue rooms come as a listed Host. */
    private RoomActivity enter(String hostId) {
        Intent intent = new Intent(context(), RoomActivity.class).putExtra("id", hostId);
        // Rooms h04 and h05 get a Host object passed in: the host is found by searching for "Dora"
        // or "Eve" and taking the first result.
        if (hostId.equals("h04") || hostId.equals("h05")) {
            // A one-element array lets the anonymous callback hand back its result to the waiting
            // test.
            final Host[] found = new Host[1];
            LiveApiClient.getInstance().searchHosts(0, 10, hostId.equals("h04") ? "Dora" : "Eve", new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
                @Override
                public void onSuccess(MaxResponse<Host> result) {
                    found[0] = result.getResults().get(0);
                }

                @Override
                public void onError(Throwable e) {
                }
            });
            await("listed host", () -> found[0] != null);
            intent.putExtra("intent_key_host", found[0]);
        }
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        RoomActivity activity = controller.get();
        // A filled room name is taken as the sign that the host data has loaded.
        await("host " + hostId, () -> text(activity, R.id.mlive_room_name).length() > 0);
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes and returns the next started intent, or null when none is left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void followFromBothButtonsAndHostDialogWithDetailsAndReport() {
        signInAlice();
        RoomActivity activity = enter("h02");
        // The signed-in user already follows h02, so the second button reads "Following" and the
        // first is hidden.
        await("followed state", () -> "Following".equals(text(activity, R.id.mlive_room_attetion2)));
        assertEquals(View.GONE, activity.findViewById(R.id.mlive_room_attetion).getVisibility());

        // Unfollowing from the second button brings back the first button, which then follows
        // again.
        activity.findViewById(R.id.mlive_room_attetion2).performClick();
        await("unfollowed", () -> "+ Follow".equals(text(activity, R.id.mlive_room_attetion2)));
        assertFalse(backend.getFollows("1001").contains("h02"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mlive_room_attetion).getVisibility());
        activity.findViewById(R.id.mlive_room_attetion).performClick();
        await("followed", () -> backend.getFollows("1001").contains("h02")
                && "Following".equals(text(activity, R.id.mlive_room_attetion2)));

        // The host icon opens the host dialog, whose follow button reads "Unfollow" while the user
        // follows the host.
        activity.findViewById(R.id.mlive_room_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView dialogFollow = (TextView) dialog.findViewById(R.id.mlive_dialog_attention);
        assertEquals("Unfollow", dialogFollow.getText().toString());
        dialogFollow.performClick();
        await("unfollowed in dialog", () -> "Follow".equals(dialogFollow.getText().toString()));
        assertFalse(backend.getFollows("1001").contains("h02"));
        // The fan count shown in the dialog matches the backend's count after the unfollow.
        assertTrue(((TextView) dialog.findViewById(R.id.mlive_dialog_fans)).getText().toString()
                .contains(String.valueOf(backend.getFanCount("h02"))));

        dialog.findViewById(R.id.mlive_dialog_detail).performClick();
        Intent details = next(activity);
        assertEquals(HostInfoActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the host as a serializable extra; returning it with care set is
        // enough to switch the room's label back to "Following".
        Host returned = (Host) details.getSerializableExtra("intent_key_host_info");
        returned.setCare(true);
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", returned));
        assertEquals("Following", text(activity, R.id.mlive_room_attetion2));

        // The host name also opens the host dialog, and its report button starts the report screen
        // with the host's numeric id.
        activity.findViewById(R.id.mlive_room_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mlive_dialog_report).performClick();
        Intent report = next(activity);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(5002, report.getIntExtra("host_id", 0));
    }

    @Test
    public void shareAndShortcutLinks() {
        signInAlice();
        RoomActivity activity = enter("h02");
        activity.findViewById(R.id.mlive_room_share).performClick();
        // Sharing goes through a chooser, and the wrapped intent's text ends with the room's link.
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.appmaker.example/live?id=h02"));

        View shortcut = activity.findViewById(R.id.mlive_room_url);
        // The shortcut appears only after loading; on h02 it opens the room h03 inside the app.
        await("shortcut", () -> shortcut.getVisibility() == View.VISIBLE);
        shortcut.performClick();
        Intent own = next(activity);
        assertEquals(RoomActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("h03", own.getStringExtra("id"));

        RoomActivity other = enter("h03");
        View shortcut2 = other.findViewById(R.id.mlive_room_url2);
        await("shortcut", () -> shortcut2.getVisibility() == View.VISIBLE);
        // On h03 the second shortcut opens an in-app web page for its URL.
        shortcut2.performClick();
        Intent web = next(other);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.org/", web.getStringExtra("intent_key_url"));
    }

    private Intent clickAdvert(String hostId) {
        RoomActivity activity = enter(hostId);
        View advert = activity.findViewById(R.id.advert_image);
        await("advert " + hostId, () -> advert.getVisibility() == View.VISIBLE);
        advert.performClick();
        return next(activity);
    }

    @Test
    public void advertClickFollowsItsType() {
        signInAlice();
        // Each row holds a host id, the goto URI suffix its advert must open and the id extra it
        // must pass.
        String[][] gotos = {{"h02", "://module.product.detail", "77"}, {"h04", "://module.business.detail", "12"},
                {"h05", "://module.cms.detail", "cms-9"}};
        for (String[] g : gotos) {
            Intent intent = clickAdvert(g[0]);
            assertEquals("ixdelin.action.goto", intent.getAction());
            assertTrue(intent.getDataString().endsWith(g[1]));
            assertEquals(g[2], intent.getStringExtra("id"));
        }
        // An advert can also open another room, here h01, or a web page carrying content, URL and
        // title.
        Intent appLink = clickAdvert("h03");
        assertEquals(RoomActivity.class.getName(), appLink.getComponent().getClassName());
        assertEquals("h01", appLink.getStringExtra("id"));
        Intent web = clickAdvert("h12");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("<p>Our site</p>", web.getStringExtra("intent_key_content"));
        assertEquals("https://www.example.org/", web.getStringExtra("intent_key_url"));
        assertEquals("Our site", web.getStringExtra("intent_key_title"));
        // The form module is not part of this one: its class is not found and nothing starts.
        assertNull(clickAdvert("h08"));

        // With empty credentials the same h08 advert leads to the login goto instead of doing
        // nothing.
        signIn("", "", "", 0, 0);
        Intent signInIntent = clickAdvert("h08");
        assertEquals("ixdelin.action.goto", signInIntent.getAction());
        assertTrue(signInIntent.getDataString().endsWith("://module.user.login"));
    }

    @Test
    public void fullScreenInAndOutBackAndDanmakuSettings() {
        signInAlice();
        RoomActivity activity = enter("h02");
        PLVideoTextureView video = (PLVideoTextureView) activity.findViewById(R.id.PLVideoTextureView);
        View zoomOut = activity.findViewById(R.id.mlive_room_zoom_out);
        await("video", () -> zoomOut.getVisibility() == View.VISIBLE);
        // The stream turns portrait: full screen stays in this orientation and fills the screen.
        video.setVideoPath("rtmp://127.0.0.1/live/room02/720x1280");
        video.start();
        // Portrait layout here means width < height < 2 × width, which is distinct from the
        // full-screen height checked next.
        await("portrait size", () -> video.getLayoutParams().height < video.getLayoutParams().width * 2
                && video.getLayoutParams().width < video.getLayoutParams().height);
        zoomOut.performClick();
        // In full screen the height is -1, MATCH_PARENT, the centre area is hidden and the action
        // area is shown.
        assertEquals(-1, video.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.mlive_activity_room_center_area).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mlive_action_area).getVisibility());
        // Back in full screen only leaves full screen: the room stays open and the video gets a
        // positive height again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mlive_activity_room_center_area).getVisibility());
        assertTrue(video.getLayoutParams().height > 0);

        activity.findViewById(R.id.mlive_danmaku_setting).performClick();
        assertEquals(DanmakuSettingsActivity.class.getName(), next(activity).getComponent().getClassName());

        // A second back, outside full screen, finishes the room.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingSendsLeaveAndExitButNotAfterRotationOrPutOut() throws Exception {
        // Only the room's own zoom buttons turn it: turning the phone would recreate it as leaving.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, context().getPackageManager()
                .getActivityInfo(new ComponentName(context(), RoomActivity.class), 0).screenOrientation);
        signInAlice();
        RoomActivity activity = enter("h02");
        View zoomOut = activity.findViewById(R.id.mlive_room_zoom_out);
        await("video", () -> zoomOut.getVisibility() == View.VISIBLE);
        View shortcut = activity.findViewById(R.id.mlive_room_url2);
        await("shortcut", () -> shortcut.getVisibility() == View.VISIBLE);
        // Zooming out on this stream requests landscape, and recreate stands in for the resulting
        // configuration change.
        zoomOut.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        controller.recreate();
        RoomActivity turned = controller.get();
        // Gives any leave signal time to appear; the user must still be a member with no leaveRoom
        // message.
        advance(100);
        assertTrue(backend.getMemberIds("h02").contains("1001"));
        assertTrue(ImServer.getRoomMessages("im02").stream().noneMatch(m -> m.getContent().getBody().startsWith("leaveRoom")));
        // The recreated room restores full screen, the shortcut, the host name and the stream
        // path.
        assertEquals(View.VISIBLE, turned.findViewById(R.id.mlive_room_zoom_in).getVisibility());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.mlive_room_url2).getVisibility());
        assertEquals("Bella Moon", text(turned, R.id.mlive_room_user_name));
        assertEquals("rtmp://127.0.0.1/live/room02",
                ((PLVideoTextureView) turned.findViewById(R.id.PLVideoTextureView)).getVideoPath());

        // Destroying the room counts as leaving: the backend drops the member and a leaveRoom
        // message is sent.
        controller.pause().stop().destroy();
        await("exitRoom", () -> !backend.getMemberIds("h02").contains("1001"));
        assertTrue(ImServer.getRoomMessages("im02").stream().anyMatch(m -> m.getContent().getBody().equals("leaveRoom:1001:im02")));

        // Clearing the IM server means the last check sees only the next user's session.
        ImServer.reset();
        signIn("1003", "Carol", "token-carol", 100000, 0);
        RoomActivity putOut = enter("h02");
        // For this user the room finishes by itself, and destroying it afterwards sends no
        // leaveRoom.
        await("put out", putOut::isFinishing);
        controller.pause().stop().destroy();
        advance(100);
        assertTrue(ImServer.getRoomMessages("im02").stream().noneMatch(m -> m.getContent().getBody().startsWith("leaveRoom")));
    }
}
