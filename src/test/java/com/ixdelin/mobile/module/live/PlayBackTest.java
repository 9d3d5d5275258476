/*
 * Exercises the replay screen on hosts fetched the way the app fetches them. fetchHost calls
 * getHostById and polls the main looper until the callback has stored the first result, and open
 * wraps that host in the intent PlayBackActivity is built from. The tests cover playing, the play
 * control, sharing, following from the screen and from the host dialog, and the host returned from
 * the details screen. They also cover record URL errors and what survives recreation. copy turns a
 * host into a separate object by a Parcel round trip.
 */
package com.ixdelin.mobile.module.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.PlayBackActivity;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the replay screen. */
public class PlayBackTest extends LiveTestSupport {

    /** The host as the app gets it from the server (getHostById), for the signed-in user. */
    static Host fetchHost(String id) {
        AtomicReference<Host> found = new AtomicReference<>();
        // The result is stored in an AtomicReference, so the await predicate sees it once the
        // callback has run. Only the first host in the response is kept.
        LiveApiClient.getInstance().getHostById(id, new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
            @Override
            public void onSuccess(MaxResponse<Host> result) {
                found.set(result.getResults().get(0));
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        });
        await("host " + id, () -> found.get() != null);
        return found.get();
    }

    private static ActivityController<PlayBackActivity> open(String hostId) {
        // The host is fetched before the activity is built, so the intent extra is the server's
        // host for the signed-in user.
        Intent intent = new Intent(context(), PlayBackActivity.class).putExtra("intent_key_host", fetchHost(hostId));
        return Robolectric.buildActivity(PlayBackActivity.class, intent).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void replayPlaysControlsSharesFollowsAndShowsHostDialog() {
        signInAlice();
        PlayBackActivity activity = open("h15").get();
        PLVideoTextureView video = (PLVideoTextureView) activity.findViewById(R.id.PLVideoTextureView);
        // Both the record URL and the playing state are awaited, because the URL comes from a
        // server request made after setup.
        await("record URL", () -> "rtmp://127.0.0.1/vod/rec1501".equals(video.getVideoPath()) && video.isPlaying());
        // The controller is shown: it follows the player once a second.
        video.setDuration(90000);
        // With a 90000 ms duration, the total reads 01:30. Two seconds of looper time let the
        // once-a-second update run, so the elapsed part has moved past 00:00.
        advance(2000);
        String time = text(activity.getWindow().getDecorView(), R.id.mlive_playback_time);
        assertTrue(time, time.endsWith("/01:30") && !time.startsWith("00:00"));

        // The button with id mlive_playback_comment is the play and pause toggle. One click pauses
        // and shows the play icon; a second click resumes and shows the suspend icon.
        ImageButton play = (ImageButton) activity.findViewById(R.id.mlive_playback_comment);
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_live_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_live_suspend, shadowOf(play.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.mlive_playback_share).performClick();
        // Sharing starts a chooser, so the text to check is in the inner intent under
        // EXTRA_INTENT. That text must end with the link carrying the host id.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.appmaker.example/live?id=h15"));

        View quickFollow = activity.findViewById(R.id.mlive_playback_attetion);
        quickFollow.performClick();
        // The quick follow button hides once the follow is stored. The backend's follow set for
        // user 1001 confirms the follow.
        await("followed", () -> quickFollow.getVisibility() == View.GONE);
        assertTrue(backend.getFollows("1001").contains("h15"));

        activity.findViewById(R.id.mlive_playback_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The dialog starts with 656 fans and Unfollow, because the host was just followed.
        // Unfollowing drops the count to 655, brings the quick follow button back and removes h15
        // from the backend's set.
        assertEquals("Olga Field", text(root, R.id.mlive_dialog_name));
        assertEquals("Hangzhou", text(root, R.id.mlive_dialog_address));
        assertEquals("Fans: 656", text(root, R.id.mlive_dialog_fans));
        assertEquals("Unfollow", text(root, R.id.mlive_dialog_attention));
        root.findViewById(R.id.mlive_dialog_attention).performClick();
        await("unfollowed", () -> "Follow".equals(text(root, R.id.mlive_dialog_attention)));
        assertEquals("Fans: 655", text(root, R.id.mlive_dialog_fans));
        assertEquals(View.VISIBLE, quickFollow.getVisibility());
        assertFalse(backend.getFollows("1001").contains("h15"));

        root.findViewById(R.id.mlive_dialog_detail).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(HostInfoActivity.class.getName(), details.getComponent().getClassName());
        Host returned = (Host) details.getSerializableExtra("intent_key_host_info");
        // The host from the details intent is altered and sent back as a result. The dialog and
        // the quick follow button must take the returned follow flag and fan count, not keep their
        // own.
        returned.setCare(true);
        returned.setFanCount(700);
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", returned));
        assertEquals("Unfollow", text(root, R.id.mlive_dialog_attention));
        assertEquals("Fans: 700", text(root, R.id.mlive_dialog_fans));
        assertEquals(View.GONE, quickFollow.getVisibility());
    }

    @Test
    public void recordUrlErrors() {
        signInAlice();
        // h07's records are for level VIP and a level the server sends without a name; Alice is L1.
        PlayBackActivity vipOnly = open("h07").get();
        // Without the needed level, the screen toasts the level names and finishes itself, so
        // isFinishing ends the wait.
        await("privilege toast", vipOnly::isFinishing);
        assertEquals("This room is for members of level VIP、null", ShadowToast.getTextOfLatestToast());

        ActivityController<PlayBackActivity> controller = Robolectric.buildActivity(PlayBackActivity.class,
                new Intent(context(), PlayBackActivity.class).putExtra("intent_key_host", fetchHost("h08")));
        // The controller is built and the host fetched while the backend still answers. Only the
        // record URL request made at setup meets the failure, which shows a toast but leaves the
        // screen open.
        backend.setFailing(true);
        PlayBackActivity failing = controller.setup().get();
        await("failure toast", () -> "Could not load the replay".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failing.isFinishing());
    }

    @Test
    public void recreatedPlaysTheSavedUrlWithoutAskingAgain() throws InterruptedException {
        signInAlice();
        ActivityController<PlayBackActivity> controller = open("h08");
        await("record URL", () -> "rtmp://127.0.0.1/vod/rec0801".equals(
                ((PLVideoTextureView) controller.get().findViewById(R.id.PLVideoTextureView)).getVideoPath()));
        // From here the backend fails, so a recreated screen that asked the server again would
        // toast the failure. Instead, the saved URL must be in the video view at once.
        backend.setFailing(true);
        controller.recreate();
        PLVideoTextureView video = (PLVideoTextureView) controller.get().findViewById(R.id.PLVideoTextureView);
        assertEquals("rtmp://127.0.0.1/vod/rec0801", video.getVideoPath());
        // A real 300 ms pause plus 100 ms of looper time give any request started by recreation a
        // chance to answer. Only then are playback and the absence of the failure toast checked.
        Thread.sleep(300);
        advance(100);
        assertTrue(video.isPlaying());
        assertNotEquals("Could not load the replay", ShadowToast.getTextOfLatestToast());

        // Turned before a record URL came: the new screen asks for it.
        backend.setFailing(false);
        ActivityController<PlayBackActivity> early = Robolectric.buildActivity(PlayBackActivity.class,
                new Intent(context(), PlayBackActivity.class).putExtra("intent_key_host", fetchHost("h12")));
        // The backend fails only after fetchHost, so the first screen never gets a URL. With the
        // backend back, the recreated screen must ask again and play rec1201.
        backend.setFailing(true);
        early.setup();
        await("failure toast", () -> "Could not load the replay".equals(ShadowToast.getTextOfLatestToast()));
        backend.setFailing(false);
        early.recreate();
        await("record URL after turning", () -> "rtmp://127.0.0.1/vod/rec1201".equals(
                ((PLVideoTextureView) early.get().findViewById(R.id.PLVideoTextureView)).getVideoPath()));
    }

    /** The host as another screen hands it back: a copy, as a result crossing processes is. */
    private static Host copy(Host host, boolean care) {
        // Writing and reading back through a Parcel yields a new Host. Changing its follow flag
        // therefore cannot touch the host the screen already holds.
        Parcel parcel = Parcel.obtain();
        parcel.writeSerializable(host);
        parcel.setDataPosition(0);
        Host copy = (Host) parcel.readSerializable();
        parcel.recycle();
        copy.setCare(care);
        return copy;
    }

    @Test
    public void recreatedKeepsTheFollowAndTakesTheHostReturnedFromDetails() {
        signInAlice();
        ActivityController<PlayBackActivity> controller = open("h15");
        PlayBackActivity activity = controller.get();
        activity.findViewById(R.id.mlive_playback_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mlive_dialog_detail).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        Host host = (Host) details.getSerializableExtra("intent_key_host_info");
        // A host returned with the follow flag set hides the quick follow button.
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", copy(host, true)));
        assertEquals(View.GONE, activity.findViewById(R.id.mlive_playback_attetion).getVisibility());

        // Turned: the followed host stays followed, and a host that comes back before the dialog
        // is opened again is taken.
        controller.recreate();
        PlayBackActivity recreated = controller.get();
        assertEquals(View.GONE, recreated.findViewById(R.id.mlive_playback_attetion).getVisibility());
        // The result is matched to the request intent made before recreation, and its host with
        // the flag cleared must bring the quick follow button back.
        shadowOf(recreated).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("intent_key_host_info", copy(host, false)));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.mlive_playback_attetion).getVisibility());
    }
}
