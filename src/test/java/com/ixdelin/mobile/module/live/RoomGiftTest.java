/*
 * Checks the room's gifts against the fake backend and IM server: icons saved on entry, the paged
 * gift dialog and selection, and sending with an integral deduction. It also checks the recharge
 * hand-off when integral is short, page sizes in portrait and landscape full screen, and the
 * notices that gift messages raise in full screen. enter() keeps the built controller so that
 * enterLandscapeFullScreen() can recreate the same room after the zoom turns it. page() and
 * select() read the dialog's pager directly, so each test can pick a gift without scrolling.
 */
package com.ixdelin.mobile.module.live;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.models.Comment;
import com.ixdelin.mobile.module.live.utils.GiftImageCache;
import com.maxleap.im.ImServer;
import com.maxleap.im.entity.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7 (gifts): the gift list, icons, the paged dialog, sending and the full-screen notices. */
public class RoomGiftTest extends LiveTestSupport {

    /**
     * Controller of the room built by the latest enter call; recreate acts on it.
     */
    private ActivityController<RoomActivity> controller;

    /**
     * Waits for the gift button, which appears only once the room has loaded.
     */
    private RoomActivity enter(String hostId) {
        controller = Robolectric.buildActivity(RoomActivity.class,
                new Intent(context(), RoomActivity.class).putExtra("id", hostId)).setup();
        RoomActivity activity = controller.get();
        View giftButton = activity.findViewById(R.id.mlive_room_gift);
        await("gift button", () -> giftButton.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Full screen with the landscape stream: the screen turns, so the room comes back recreated. */
    private RoomActivity enterLandscapeFullScreen(String hostId) {
        RoomActivity activity = enter(hostId);
        View zoomOut = activity.findViewById(R.id.mlive_room_zoom_out);
        await("video size", () -> zoomOut.getVisibility() == View.VISIBLE);
        zoomOut.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Recreation stands in for the configuration change, and the new instance is asked again
        // for landscape so that it lays out in full screen.
        controller.recreate();
        RoomActivity turned = controller.get();
        turned.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View giftButton = turned.findViewById(R.id.mlive_room_gift);
        await("gift button", () -> giftButton.getVisibility() == View.VISIBLE);
        return turned;
    }

    /**
     * Builds the page view at the given index through the pager's adapter, whether or not the
     * pager has shown it.
     */
    private static GridView page(Dialog dialog, int index) {
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.gift_viewpager);
        return (GridView) pager.getAdapter().instantiateItem(pager, index);
    }

    /**
     * Builds the row for the position on the first page and clicks it, returning the row so the
     * test can check its selected look.
     */
    private static View select(Dialog dialog, int position) {
        GridView page = page(dialog, 0);
        View row = page.getAdapter().getView(position, null, page);
        page.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void sendGiftDeductsIntegralAndPostsGiftMessage() {
        signInAlice();
        RoomActivity activity = enter("h02");
        // Gift icons are written to the app's files directory once the room loads.
        await("icons saved", () -> new File(context().getFilesDir(), "gift_rose.png").exists()
                && new File(context().getFilesDir(), "gift_castle.png").exists());

        activity.findViewById(R.id.mlive_room_gift).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Indicator indicator = (Indicator) dialog.findViewById(R.id.gift_indicator);
        // Ten gifts at eight per portrait page make two pages, so the indicator shows two.
        assertEquals(2, indicator.getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        View row = select(dialog, 1);
        assertNotNull(row.getBackground());
        ImageView image = (ImageView) row.findViewById(R.id.gift_image);
        // The selected gift's image is its own icon, not the bitmap the cache gives for "none".
        assertNotSame(GiftImageCache.getInstance(activity).getBitmap("none"),
                ((BitmapDrawable) image.getDrawable()).getBitmap());

        dialog.findViewById(R.id.live_send_gift).performClick();
        TextView remain = (TextView) dialog.findViewById(R.id.live_remain_integral);
        // After sending, the backend, the stored session and the dialog all show 495.
        await("integral deducted", () -> remain.getText().toString().contains("495"));
        assertEquals(495, backend.getIntegral("1001"));
        assertEquals("495", UserSession.getInstance().getIntegral(activity));
        // The last room message names the gift at position 1, g02.
        Message sent = ImServer.getRoomMessages("im02").get(ImServer.getRoomMessages("im02").size() - 1);
        assertEquals("giftmessage:g02", sent.getContent().getBody());

        ListView chat = (ListView) ((ViewPager) activity.findViewById(R.id.container)).getChildAt(0);
        int last = chat.getAdapter().getCount() - 1;
        // Running the main looper first lets the chat take in the gift line, which renders with
        // one ImageSpan icon.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Spanned text = (Spanned) ((TextView) chat.getAdapter().getView(last, null, chat)).getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void notEnoughIntegralOpensIntegralDialogThatHandsOverToRecharge() {
        // With an integral of only 3 the chosen gift cannot be sent: an integral dialog opens,
        // nothing is deducted and no gift message goes out.
        signIn("1002", "Bob", "token-bob", 3, 0);
        RoomActivity activity = enter("h02");
        activity.findViewById(R.id.mlive_room_gift).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        select(dialog, 1);
        dialog.findViewById(R.id.live_send_gift).performClick();
        await("integral dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(3, backend.getIntegral("1002"));
        assertTrue(ImServer.getRoomMessages("im02").stream().noneMatch(m -> m.getContent().getBody().startsWith("giftmessage")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ixdelin.action.goto", next.getAction());
        assertTrue(next.getDataString().endsWith("://module.integral.recharge"));
    }

    @Test
    public void giftPagesHoldEightOrSevenInLandscapeFullScreen() {
        signInAlice();
        RoomActivity activity = enter("h02");
        activity.findViewById(R.id.mlive_room_gift).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In portrait the ten gifts split eight and two; in landscape full screen the same ten
        // split seven and three.
        assertEquals(8, page(dialog, 0).getAdapter().getCount());
        assertEquals(2, page(dialog, 1).getAdapter().getCount());
        // Closing the dialog leaves the action bar as it was: gone in portrait, shown in full screen.
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.mlive_action_area).getVisibility());

        RoomActivity turned = enterLandscapeFullScreen("h02");
        turned.findViewById(R.id.mlive_room_gift2).performClick();
        Dialog landscape = ShadowDialog.getLatestDialog();
        assertEquals(7, page(landscape, 0).getAdapter().getCount());
        assertEquals(3, page(landscape, 1).getAdapter().getCount());
        landscape.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.mlive_action_area).getVisibility());
    }

    private static String sender(View notice) {
        return ((TextView) notice.findViewById(R.id.mlive_gift_sender)).getText().toString();
    }

    @Test
    public void fullScreenGiftNoticesCountCombosAndShowThreeAtOnce() {
        signInAlice();
        RoomActivity activity = enterLandscapeFullScreen("h02");
        ViewGroup area = (ViewGroup) activity.findViewById(R.id.mlive_room_send_gift_area);
        // A gift the loaded list lacks gets its chat line but no notice.
        ImServer.pushMessage("im02", "1006", "Zed", "giftmessage:g99");
        ImServer.pushMessage("im02", "1002", "Bob", "giftmessage:g01");
        ImServer.pushMessage("im02", "1002", "Bob", "giftmessage:g01");
        ImServer.pushMessage("im02", "1003", "Carol", "giftmessage:g02");
        ImServer.pushMessage("im02", "1004", "Dan", "giftmessage:g03");
        // Four senders send five known gifts, and Bob's two merge into one notice with a count of
        // x2. Only three notices show at once: Bob's, the first to arrive, sits at index 2, and
        // Eve's, the last, is not among them.
        ImServer.pushMessage("im02", "1005", "Eve", "giftmessage:g04");
        await("notices", () -> area.getChildCount() == 3);
        View bob = area.getChildAt(2);
        assertEquals("Bob", sender(bob));
        assertEquals("x2", ((TextView) bob.findViewById(R.id.mlive_gift_count)).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertTrue(!"Eve".equals(sender(area.getChildAt(i))));
        }
        ListView chat = (ListView) activity.findViewById(R.id.mlive_room_comment_list);
        boolean listed = false;
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            // The unknown gift's chat line keeps the raw message body as its content.
            listed |= "giftmessage:g99".equals(((Comment) chat.getAdapter().getItem(i)).getContent());
        }
        assertTrue(listed);
    }
}
