/*
 * Robolectric tests of how RoomActivity handles IM traffic: chat lines and bullet subtitles pushed
 * through ImServer, system messages for joins, leaves, removals, mutes and closing, the
 * judged-comment path, and prevue rooms. Most tests start from entered(), which signs Alice in,
 * opens a host's room and waits until her own enterRoom text has gone to the IM room and she heads
 * the member list. Chat is read back through RoomEntryChatTest.chat as "kind|name|text" strings:
 * the tests expect kind 1 for the host's lines, 2 for system lines and 3 for viewers' lines. The
 * shared backend, await and advance come from LiveTestSupport, and advance moves the main looper's
 * clock so timers can be stepped through.
 */
package com.ixdelin.mobile.module.live;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;
import com.maxleap.im.ImServer;
import com.maxleap.im.MLParrot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import master.flame.danmaku.ui.widget.DanmakuView;

import static com.ixdelin.mobile.module.live.RoomEntryChatTest.chat;
import static com.ixdelin.mobile.module.live.RoomEntryChatTest.memberNames;
import static com.ixdelin.mobile.module.live.RoomEntryChatTest.open;
import static com.ixdelin.mobile.module.live.RoomEntryChatTest.say;
import static com.ixdelin.mobile.module.live.RoomEntryChatTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7 (part 1): the rules of a room's incoming messages, system messages, judge and muzzle. */
public class RoomMessagesTest extends LiveTestSupport {

    /**
     * Both conditions are waited for together because the enterRoom send and the member list load
     * finish independently.
     */
    private RoomActivity entered(String hostId, String imRoom) {
        signInAlice();
        RoomActivity activity = open(hostId);
        // 1001 is Alice's user id, as the self-mute test below relies on.
        await("entered", () -> sent(imRoom).stream().anyMatch(t -> t.startsWith("enterRoom:1001"))
                && !memberNames(activity).isEmpty() && "Alice".equals(memberNames(activity).get(0)));
        return activity;
    }

    /**
     * Returns the member-count label as text, so the tests compare strings such as "13".
     */
    private static String count(RoomActivity activity) {
        return ((TextView) activity.findViewById(R.id.mlive_room_member_no)).getText().toString();
    }

    /**
     * The pager holds several lists, and the member list is the one with a footer. Each pager
     * child is cast to ListView, so a child of another type would fail with a ClassCastException
     * rather than be skipped.
     */
    private static ListView memberList(RoomActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ListView) pager.getChildAt(i)).getFooterViewsCount() > 0) {
                return (ListView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no member list");
    }

    /** Opens a prevue room as the live list does, with the host from the prevue list. */
    private static RoomActivity openPrevue(String hostId) {
        // The controller is set up here, so the room is created, started and resumed before it is
        // returned.
        return prevue(hostId).setup().get();
    }

    /**
     * Returns an unstarted controller so a caller can drive the lifecycle itself, as the
     * countdown-leaving test does.
     */
    private static ActivityController<RoomActivity> prevue(String hostId) {
        List<Host> hosts = new ArrayList<>();
        // Only the first page of 20 prevue hosts is fetched. If the id is not among them,
        // findFirst().get() throws NoSuchElementException.
        LiveApiClient.getInstance().searchPrevueHostList(0, 20, new LiveApiClient.ResultCallback<MaxResponse<Host>>() {
            @Override
            public void onSuccess(MaxResponse<Host> result) {
                hosts.addAll(result.getResults());
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        await("prevue hosts", () -> !hosts.isEmpty());
        Host host = hosts.stream().filter(h -> h.getObjectId().equals(hostId)).findFirst().get();
        Intent intent = new Intent(context(), RoomActivity.class).putExtra("intent_key_host", host);
        return Robolectric.buildActivity(RoomActivity.class, intent);
    }

    @Test
    public void membersPageOnScrollAndFollowSystemMessages() {
        RoomActivity activity = entered("h02", "im02");
        ListView list = memberList(activity);
        // The first page holds fewer than 13 members plus the footer row, so a second page is
        // still to come.
        assertTrue(list.getCount() < 13 + 1);
        list.smoothScrollToPosition(list.getCount() - 1);
        // Each poll advances the clock 20 ms so the smooth scroll can move step by step until the
        // footer row is the last one visible.
        await("footer shown", () -> {
            advance(20);
            return list.getLastVisiblePosition() == list.getCount() - 1;
        });
        // reportScrollStateChange is not public API, so it is called reflectively. A fling ending
        // in idle is the cue the member list waits for to load its next page.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
        await("second page loaded", () -> memberNames(activity).size() == 13);
        // 13 members plus one footer row.
        assertEquals(13 + 1, list.getCount());
        assertEquals("13", count(activity));

        // Only the message for the room Alice entered counts. Zed (im02) is put first and raises
        // the count from 13 to 14, while Yan's im01 message must change nothing.
        ImServer.pushSystemMessage("im02", "2050", "Zed", "enterRoom:2050:/images/z.png:im02");
        ImServer.pushSystemMessage("im01", "2051", "Yan", "enterRoom:2051:/images/y.png:im01");
        await("Zed entered", () -> chat(activity).contains("2|System|Zed joined the room"));
        assertEquals("Zed", memberNames(activity).get(0));
        assertEquals("14", count(activity));
        assertFalse(memberNames(activity).contains("Yan"));

        // Zed's leave and Viewer 1's removal each take one member off, so the count goes from 14
        // to 12.
        ImServer.pushSystemMessage("im02", "2050", "Zed", "leaveRoom:2050:im02");
        ImServer.pushSystemMessage("im02", "5002", "Viewer 1", "forbidDance:2001:im02");
        await("Viewer 1 removed", () -> chat(activity).contains("2|System|Viewer 1 was removed from the room"));
        assertTrue(chat(activity).contains("2|System|Zed left the room"));
        assertFalse(memberNames(activity).contains("Zed"));
        assertFalse(memberNames(activity).contains("Viewer 1"));
        assertEquals("12", count(activity));

        // A close message finishes the screen and toasts that the broadcast has ended.
        ImServer.pushSystemMessage("im02", "5002", "Bella", "close:im02");
        await("closed", activity::isFinishing);
        assertEquals("The broadcast has ended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingLinesByKindAndRoom() {
        // The bullet switch is set before the room opens; commit() writes synchronously, so the
        // activity reads true when it is created.
        context().getSharedPreferences("danmaka_file", Context.MODE_PRIVATE).edit()
                .putBoolean("danmaka_switch", true).commit();
        RoomActivity activity = entered("h02", "im02");
        // Adding Alice to im01 as well lets the im01 line reach the client, so the test can check
        // that it stays out of im02's chat.
        MLParrot.getInstance().addRoomMembers("im01", Collections.singletonList("1001"), null);
        // Sender "h02" is the room's host, so that line gets kind 1. Viewer 2's line gets kind 3.
        // The "bulletSubtitle:" prefix sends its text only to the DanmakuView, without the prefix.
        // The im01 line must not show at all.
        ImServer.pushMessage("im02", "h02", "Bella", "welcome");
        ImServer.pushMessage("im02", "2002", "Viewer 2", "hi host");
        ImServer.pushMessage("im02", "2003", "Viewer 3", "bulletSubtitle:wow");
        ImServer.pushMessage("im01", "2004", "Viewer 4", "elsewhere");
        DanmakuView danmaku = (DanmakuView) activity.findViewById(R.id.danmaku_view);
        await("bullet", () -> danmaku.getShownTexts().contains("wow"));
        await("lines", () -> chat(activity).contains("3|Viewer 2|hi host"));
        assertTrue(chat(activity).contains("1|Bella|welcome"));
        assertFalse(chat(activity).toString().contains("wow"));
        assertFalse(chat(activity).toString().contains("elsewhere"));
    }

    @Test
    public void muzzleOnSelfBlocksChatUntilTimerOrDisableAndKickCloses() {
        RoomActivity activity = entered("h02", "im02");
        // Muting another member (2002) only adds a system line; Alice's own sending is not
        // affected.
        ImServer.pushSystemMessage("im02", "5002", "Viewer 2", "muzzledEnable:2002:60:im02");
        await("other muzzled", () -> chat(activity).contains("2|System|Viewer 2 was muted"));
        say(activity, "still free");
        await("sent", () -> chat(activity).contains("3|Alice|still free"));

        // Muting 1001, Alice herself, for 60 s raises a toast instead of a chat line.
        ImServer.pushSystemMessage("im02", "5002", "Bella", "muzzledEnable:1001:60:im02");
        await("self muzzled", () -> "You are muted".equals(ShadowToast.getTextOfLatestToast()));
        // The toast is cleared so the assertion below sees the toast from the refused send, not
        // the one left over from the mute.
        ShadowToast.reset();
        say(activity, "muted words");
        assertEquals("You are muted", ShadowToast.getTextOfLatestToast());
        // 61000 ms is just past the 60 s mute, so the next send goes through.
        advance(61000);
        say(activity, "free again");
        await("timer ended", () -> chat(activity).contains("3|Alice|free again"));

        // A 600 s mute is lifted at once by muzzledDisable, without waiting for its timer.
        ImServer.pushSystemMessage("im02", "5002", "Bella", "muzzledEnable:1001:600:im02");
        ImServer.pushSystemMessage("im02", "5002", "Bella", "muzzledDisable:1001:0:im02");
        await("unmuted", () -> "You may chat again".equals(ShadowToast.getTextOfLatestToast()));
        say(activity, "after disable");
        await("sent after disable", () -> chat(activity).contains("3|Alice|after disable"));
        // The text typed while muted never reached the IM room.
        assertFalse(sent("im02").contains("muted words"));

        // A removal aimed at Alice's own id closes her screen, unlike the removal of another
        // member earlier.
        ImServer.pushSystemMessage("im02", "5002", "Bella", "forbidDance:1001:im02");
        await("kicked", activity::isFinishing);
        assertEquals("You were removed from the room", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void judgedRoomSendsOnlyApprovedComments() {
        // Room h03 judges each comment before sending it: the spam line is dropped, and the
        // approved line appears only after a delay.
        RoomActivity activity = entered("h03", "im03");
        say(activity, "this is spam");
        say(activity, "nice show");
        // Immediately after saying it, even the approved comment is not yet in the chat.
        assertFalse(chat(activity).toString().contains("nice show"));
        await("approved sent", () -> {
            // Each poll advances the clock 500 ms until the judge's answer has been applied.
            advance(500);
            return chat(activity).contains("3|Alice|nice show");
        });
        assertTrue(sent("im03").contains("nice show"));
        assertFalse(sent("im03").contains("this is spam"));
        assertFalse(chat(activity).toString().contains("spam"));
    }

    @Test
    public void prevueNotStreamingAndNotStarted() {
        signInAlice();
        // Prevue h04 has not started: it shows a "Starts in" countdown over the preview image.
        // Prevue h05 plays its prevue address instead.
        RoomActivity image = openPrevue("h04");
        TextView countDown = (TextView) image.findViewById(R.id.count_down_view);
        await("countdown", () -> countDown.getText().toString().startsWith("Starts in"));
        assertEquals(android.view.View.VISIBLE, image.findViewById(R.id.preview_image_view).getVisibility());

        RoomActivity video = openPrevue("h05");
        com.pili.pldroid.player.widget.PLVideoTextureView player =
                (com.pili.pldroid.player.widget.PLVideoTextureView) video.findViewById(R.id.PLVideoTextureView);
        await("prevue video", () -> "rtmp://127.0.0.1/prevue/room05".equals(player.getVideoPath()));

        // Room h10 is entered but not streaming. After a close message and with the backend
        // failing, nothing happens for 29 s, and the ask made at the 30 s mark fails with a toast.
        RoomActivity idle = open("h10");
        await("entered", () -> sent("im10").stream().anyMatch(t -> t.startsWith("enterRoom:1001")));
        ImServer.pushSystemMessage("im10", "5010", "Jade", "close:im10");
        ShadowToast.reset();
        backend.setFailing(true);
        advance(29000);
        assertFalse(idle.isFinishing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        advance(1000);
        await("retried", () -> "Could not load the live room".equals(ShadowToast.getTextOfLatestToast()));

        // Ended room h08 still loads its members, but saying something there is refused with a
        // toast.
        backend.setFailing(false);
        RoomActivity ended = open("h08");
        await("members of an ended room", () -> count(ended).length() > 0);
        say(ended, "anyone?");
        assertEquals("The broadcast has not started yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringThePrevueCountdownEntersNoMore() throws InterruptedException {
        signInAlice();
        // Only setup() is run so the controller can later be paused, stopped and destroyed by
        // hand.
        ActivityController<RoomActivity> controller = prevue("h04").setup();
        TextView countDown = (TextView) controller.get().findViewById(R.id.count_down_view);
        await("countdown", () -> countDown.getText().toString().startsWith("Starts in"));
        // Leaving during the countdown must take Alice out of h04's members on the backend.
        controller.pause().stop().destroy();
        await("left", () -> !backend.getMemberIds("h04").contains("1001"));
        // 121 minutes pass any countdown timer. The sleep lets any background answer arrive, and
        // the short advance runs whatever it posted, so a late re-entry would be seen.
        advance(121 * 60 * 1000);
        Thread.sleep(300);
        advance(100);
        assertFalse(backend.getMemberIds("h04").contains("1001"));
    }
}
