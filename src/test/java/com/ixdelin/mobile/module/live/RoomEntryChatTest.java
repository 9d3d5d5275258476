/*
 * Opens live rooms and checks playback, the enter message, the member list, chat, emoji input and
 * bullet comments, plus the online analytics event for each session. Package-level static helpers
 * open a room and turn the pager's two lists and the IM server's room messages into plain string
 * lists for comparison. say() drives the chat dialog and returns it so that a test can reuse the
 * same dialog.
 */
package com.ixdelin.mobile.module.live;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.EmojiUtils;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.models.Comment;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.maxleap.MLAnalytics2;
import com.maxleap.im.ImServer;
import com.maxleap.im.entity.Message;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.ui.widget.DanmakuView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7 (part 1): entering a live room, its members and chat. */
public class RoomEntryChatTest extends LiveTestSupport {

    /**
     * Unlike the other tests' entry helpers, this neither signs in nor waits for loading.
     */
    static RoomActivity open(String hostId) {
        Intent intent = new Intent(context(), RoomActivity.class).putExtra("id", hostId);
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    /**
     * Pages are told apart by footer rather than by position: the member list has a footer and the
     * chat list has none. Index 1 selects the member list and any other index selects the chat
     * list; lists without an adapter are skipped.
     */
    static ListAdapter page(RoomActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            if (list.getAdapter() != null && (index == 1) == (list.getFooterViewsCount() > 0)) {
                return list.getAdapter();
            }
        }
        // Failing with an AssertionError makes a missing page show up as a test failure rather
        // than a null.
        throw new AssertionError("no page " + index);
    }

    /**
     * Each line reads "userType|nickname|content", for example "3|Alice|hello all" for the user's
     * own message.
     */
    static List<String> chat(RoomActivity activity) {
        List<String> lines = new ArrayList<>();
        ListAdapter adapter = page(activity, 0);
        for (int i = 0; i < adapter.getCount(); i++) {
            Comment c = (Comment) adapter.getItem(i);
            lines.add(c.getUserType() + "|" + c.getNickname() + "|" + c.getContent());
        }
        return lines;
    }

    static List<String> memberNames(RoomActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = page(activity, 1);
        // The final entry is dropped, because the footer is counted by the wrapping adapter; with
        // one footer, six entries give five names.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            names.add(((RoomMember) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * The bodies of all messages in the IM room, in the order they were sent.
     */
    static List<String> sent(String room) {
        List<String> texts = new ArrayList<>();
        for (Message m : ImServer.getRoomMessages(room)) {
            texts.add(m.getContent().getBody());
        }
        return texts;
    }

    /**
     * Opens the chat dialog from the comment button, types the text and presses send.
     */
    static Dialog say(RoomActivity activity, String text) {
        activity.findViewById(R.id.mlive_room_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.chat_input)).setText(text);
        dialog.findViewById(R.id.chat_send).performClick();
        return dialog;
    }

    @Test
    public void enterLiveRoomPlaysListsMembersAndChats() {
        signInAlice();
        // commit writes the danmaku switch synchronously, so the value is stored before the room
        // opens.
        context().getSharedPreferences("danmaka_file", Context.MODE_PRIVATE).edit()
                .putBoolean("danmaka_switch", true).commit();
        RoomActivity activity = open("h02");
        PLVideoTextureView video = (PLVideoTextureView) activity.findViewById(R.id.PLVideoTextureView);
        await("rtmp plays", () -> "rtmp://127.0.0.1/live/room02".equals(video.getVideoPath()) && video.isPlaying());
        await("enter message", () -> sent("im02").contains("enterRoom:1001:im02"));
        // The first page and the user's own enter message race: the count reads 12 or 13 (with the user).
        await("self in members", () -> !memberNames(activity).isEmpty() && "Alice".equals(memberNames(activity).get(0))
                && ((TextView) activity.findViewById(R.id.mlive_room_member_no)).getText().toString().matches("1[23]"));
        assertTrue(ImServer.getMembers("im02").contains("1001"));
        // Exactly one enter message is sent, even though members load in parallel.
        assertEquals(1, java.util.Collections.frequency(sent("im02"), "enterRoom:1001:im02"));
        assertTrue(MLAnalytics2.getRecordedEvents().stream().anyMatch(e -> e.getName().equals("ViewerOpenSessionEvent")));

        say(activity, "hello all");
        await("own line", () -> chat(activity).contains("3|Alice|hello all"));

        // After an empty send the dialog is kept and opened again for the emoji steps.
        Dialog dialog = say(activity, "");
        activity.findViewById(R.id.mlive_room_comment).performClick();
        EditText input = (EditText) dialog.findViewById(R.id.chat_input);
        input.setText("ab");
        // Placing the cursor after "a" makes an inserted emoji land between the two letters.
        input.setSelection(1);
        dialog.findViewById(R.id.chat_emoji).performClick();
        // Lets the delayed panel switch run before the emoji panel's visibility is checked.
        advance(250);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ly_kvml).getVisibility());
        GridView grid = (GridView) ((ViewPager) dialog.findViewById(R.id.emoji_viewpager)).getChildAt(0);
        String smile = EmojiUtils.getInstance(activity).getEmojiList().get(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("a" + smile + "b", input.getText().toString());
        // Item 20 acts as a delete: it removes the emoji before the cursor and leaves "ab".
        grid.performItemClick(null, 20, 20);
        assertEquals("ab", input.getText().toString());
        dialog.dismiss();
        ((Switch) dialog.findViewById(R.id.danmaku_switch)).setChecked(true);
        say(activity, "flying");
        await("bullet", () -> sent("im02").contains("bulletSubtitle:flying"));
        DanmakuView danmaku = (DanmakuView) activity.findViewById(R.id.danmaku_view);
        await("danmaku shown", () -> danmaku.getShownTexts().contains("flying"));
        // A bullet shows only in the danmaku view and adds no chat line.
        assertFalse(chat(activity).toString().contains("flying"));
    }

    @Test
    public void everyRoomSessionReportsOnline() {
        signInAlice();
        for (int session = 0; session < 2; session++) {
            // Clearing the recorded events for each session means the second session must report
            // online on its own; each room is destroyed before the next opens.
            MLAnalytics2.clear();
            ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class,
                    new Intent(context(), RoomActivity.class).putExtra("id", "h02")).setup();
            await("online", () -> {
                for (MLAnalytics2.Event event : MLAnalytics2.getRecordedEvents()) {
                    if (event.getName().equals("ViewerOnlineEvent")) {
                        return true;
                    }
                }
                return false;
            });
            controller.pause().stop().destroy();
        }
    }
}
